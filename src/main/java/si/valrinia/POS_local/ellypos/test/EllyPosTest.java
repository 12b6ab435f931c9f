/*
 * Wraps one EllyService and gives it a small console front: authenticate, list terminals, start,
 * query, resend, cancel and void a payment. Each method calls the service, and on failure (false
 * or null) prints the service's last error before handing back the raw result unchanged. The
 * driver class calls authenticate first and only then the other operations on the same instance.
 */
package si.valrinia.POS_local.ellypos.test;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import si.valrinia.POS_local.ellypos.EllyConfigModel;
import si.valrinia.POS_local.ellypos.EllyErrorModel;
import si.valrinia.POS_local.ellypos.EllyPaymentInfoModel;
import si.valrinia.POS_local.ellypos.EllyPaymentStatusModel;
import si.valrinia.POS_local.ellypos.EllyPaymentVoidModel;
import si.valrinia.POS_local.ellypos.EllyPaymentVoidModelImpl;
import si.valrinia.POS_local.ellypos.EllyService;
import si.valrinia.POS_local.ellypos.EllyTerminalModel;

public class EllyPosTest {

    /**
     * One service per instance, so every call shares the same service state and its last-error
     * record.
     */
    private final EllyService ellyService;

    /**
     * The language is set to "en" right after construction, before any request is made.
     */
    public EllyPosTest(EllyConfigModel config) {
        ellyService = new EllyService(config);
        ellyService.setLanguageIso2("en");
    }

    /**
     * A false result is returned as is after the error is printed; the caller decides whether to
     * go on.
     */
    public boolean authenticate() throws Exception, ExecutionException, InterruptedException {
        boolean result = ellyService.authenticate();
        if(!result) {
            this.printError(ellyService.getLastError());
        }

        return result;
    }

    /**
     * A null list marks failure; an empty list is not treated as an error and prints nothing.
     */
    public List<EllyTerminalModel> terminalList() throws ExecutionException, InterruptedException {
        List<EllyTerminalModel> terminalList = ellyService.getTerminalList();
        if(terminalList == null) {
            this.printError(ellyService.getLastError());
        }

        return terminalList;
    }

    /**
     * Returns null on failure, so callers must expect a null status.
     */
    public EllyPaymentStatusModel paymentStart(EllyPaymentInfoModel payinfo) throws IOException, ExecutionException, InterruptedException {
        EllyPaymentStatusModel status = ellyService.startPayment(payinfo);
        if(status == null) {
            this.printError(ellyService.getLastError());
        }

        return status;
    }

    /**
     * Looks the payment up by the same identifier that was used to start it.
     */
    public EllyPaymentStatusModel paymentStatus(String paymentIdentifier) throws IOException, ExecutionException, InterruptedException {
        EllyPaymentStatusModel status = ellyService.getPaymentInfo(paymentIdentifier);
        if(status == null) {
            this.printError(ellyService.getLastError());
        }

        return status;
    }

    /**
     * Reports success only as a boolean; details of a failure are shown only through printError.
     */
    public boolean paymentResend(String paymentIdentifier) throws IOException, ExecutionException, InterruptedException {
        boolean status = ellyService.resendPayment(paymentIdentifier);
        if(!status) {
            this.printError(ellyService.getLastError());
        }

        return status;
    }

    public boolean paymentCancel(String paymentIdentifier) throws IOException, ExecutionException, InterruptedException {
        boolean status = ellyService.cancelPayment(paymentIdentifier);
        if(!status) {
            this.printError(ellyService.getLastError());
        }

        return status;
    }

    /**
     * Builds the void request here: paymentIdentifierOriginal gets a fresh random UUID,
     * paymentIdentifier gets the argument, and the timeout is fixed at 10 seconds.
     */
    public boolean paymentVoid(String paymentIdentifier) throws IOException, ExecutionException, InterruptedException {
        EllyPaymentVoidModel info = new EllyPaymentVoidModelImpl();
        info.setPaymentIdentifierOriginal(UUID.randomUUID().toString());
        info.setPaymentIdentifier(paymentIdentifier);
        info.setTimeoutSeconds(10);

        boolean status = ellyService.voidPayment(info);
        if(!status) {
            this.printError(ellyService.getLastError());
        }

        return status;
    }

    /**
     * Prints the four fields of the error between two marker lines so each error block stands
     * apart in the console.
     */
    private void printError(EllyErrorModel error) {
        System.out.println("++++++++++++++++++++++++++++++++++++++++");
        System.out.println("IsError: " + error.getIsError());
        System.out.println("Code: " + error.getErrorCode());
        System.out.println("Desc: " + error.getErrorDescription());
        System.out.println("Http: " + error.getErrorHttpContent());
        System.out.println("----------------------------------------");
    }

}
