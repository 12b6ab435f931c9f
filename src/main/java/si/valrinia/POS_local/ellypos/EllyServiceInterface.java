/*
 * Declares the gateway operations: configuring the service, authenticating, starting, querying,
 * resending, cancelling and voiding payments, and listing terminals. The details of a failed call
 * can be read through getLastError. Most network calls declare I/O, execution and interruption
 * exceptions.
 */
package si.valrinia.POS_local.ellypos;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * The calls the Elly payment gateway offers; EllyService makes them over HTTP.
 */
public interface EllyServiceInterface {

    boolean initialize(EllyConfigModel config);

    EllyErrorModel getLastError();

    String generateIdentifier();

    boolean authenticate() throws Exception;

    EllyPaymentStatusModel startPayment(EllyPaymentInfoModel paymentInfo)
            throws IOException, ExecutionException, InterruptedException;

    EllyPaymentStatusModel getPaymentInfo(String paymentIdentifier)
            throws IOException, ExecutionException, InterruptedException;

    boolean resendPayment(String paymentIdentifier)
            throws IOException, ExecutionException, InterruptedException;

    boolean cancelPayment(String paymentIdentifier)
            throws IOException, ExecutionException, InterruptedException;

    boolean voidPayment(EllyPaymentVoidModel paymentVoid)
            throws IOException, ExecutionException, InterruptedException;

    /**
     * Unlike the other payment calls, this one does not declare IOException.
     */
    List<EllyTerminalModel> getTerminalList() throws ExecutionException, InterruptedException;
}
