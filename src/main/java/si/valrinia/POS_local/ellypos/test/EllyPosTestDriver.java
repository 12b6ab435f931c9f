/*
 * Runs manual end-to-end scenarios against a staging service through EllyPosTest and prints each
 * result. Every entry point builds the same configuration, creates a fresh EllyPosTest,
 * authenticates, and only if that succeeds goes on with its operations. The payment scenario uses
 * one generated payment identifier for every later status and cancel call, with fixed pauses
 * between calls.
 */
package si.valrinia.POS_local.ellypos.test;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import si.valrinia.POS_local.ellypos.EllyConfigModel;
import si.valrinia.POS_local.ellypos.EllyConfigModelImpl;
import si.valrinia.POS_local.ellypos.EllyPaymentInfoModel;
import si.valrinia.POS_local.ellypos.EllyPaymentInfoModelImpl;
import si.valrinia.POS_local.ellypos.EllyPaymentStatusModel;
import si.valrinia.POS_local.ellypos.EllyTerminalModel;
import si.valrinia.POS_local.ellypos.JsonService;

public class EllyPosTestDriver {

    /**
     * Starts a 0.10 EUR payment, checks its status after 1 second and again after a further 5
     * seconds, then cancels it and checks the status once more.
     */
    public static void ellyPosRun() throws Exception, InterruptedException, ExecutionException, IOException {
        System.out.println("Test EllyPOS");

        // This configuration block appears unchanged in each entry point, so a change to it must
        // be made in all three.
        EllyConfigModel config = new EllyConfigModelImpl();
        config.setBaseUrl("https://staging-api.lab4pay.rocks");
        config.setTerminalIdentifier("0PRW7");
        config.setEcrIdentifier("YOUR_ECR_IDENTIFIER");
        config.setEcrSecret("YOUR_ECR_SECRET");
        config.setTimeoutSeconds(10);

        EllyPosTest ellyTest = new EllyPosTest(config);


        boolean auth = ellyTest.authenticate();
        if(auth) {
            List<EllyTerminalModel> terminalList = ellyTest.terminalList();
            // A failed terminal lookup is skipped here rather than stopping the run, and the
            // payment is still attempted.
            if(terminalList != null) {
                for (EllyTerminalModel terminal : terminalList) {
                    System.out.println("TERMINAL: " + terminal.getTerminalId() + ": " + terminal.getName() + " (" + terminal.getLocation() + ")");
                }
            }

            EllyPaymentInfoModel payment;
            EllyPaymentStatusModel status;

            payment = new EllyPaymentInfoModelImpl();
            // This random UUID is the key for every later call in this run, so it is read back
            // from the payment object instead of being regenerated.
            payment.setPaymentIdentifier(UUID.randomUUID().toString());
            // The terminal is taken from the config so the payment goes to the same terminal that
            // was configured above.
            payment.setTerminalIdentifier(config.getTerminalIdentifier());
            payment.setReferenceNumber("BLAG-LJ-23-143");
            payment.setCurrencyCode("EUR");
            payment.setAmount("0.10");
            payment.setTimeoutSeconds(10);

            status = ellyTest.paymentStart(payment);
            ellyPosStatusPrint("PaymentStart", status);
            // Fixed pauses give the terminal time to move the payment on; the 5-second wait before
            // the second status check leaves room for a state change between the two checks.
            Thread.sleep(TimeUnit.SECONDS.toMillis(1));


            status = ellyTest.paymentStatus(payment.getPaymentIdentifier());
            ellyPosStatusPrint("PaymentStatus", status);
            Thread.sleep(TimeUnit.SECONDS.toMillis(5));


            status = ellyTest.paymentStatus(payment.getPaymentIdentifier());
            ellyPosStatusPrint("PaymentStatus", status);
            Thread.sleep(TimeUnit.SECONDS.toMillis(1));


            // The cancel result is a boolean, so it is turned into text and printed through the
            // String overload.
            ellyPosStatusPrint("PaymentCancel", String.valueOf(ellyTest.paymentCancel(payment.getPaymentIdentifier())));
            Thread.sleep(TimeUnit.SECONDS.toMillis(1));


            status = ellyTest.paymentStatus(payment.getPaymentIdentifier());
            ellyPosStatusPrint("PaymentStatus", status);
        }
    }

    /**
     * Voids an existing payment chosen by the caller's identifier, then checks its status one
     * second later; it starts no payment of its own.
     */
    public static void ellyPosStorno(String paymentIdentifier) throws Exception, InterruptedException, ExecutionException, IOException {
        EllyConfigModel config = new EllyConfigModelImpl();
        config.setBaseUrl("https://staging-api.lab4pay.rocks");
        config.setTerminalIdentifier("0PRW7");
        config.setEcrIdentifier("YOUR_ECR_IDENTIFIER");
        config.setEcrSecret("YOUR_ECR_SECRET");
        config.setTimeoutSeconds(10);

        EllyPosTest ellyTest = new EllyPosTest(config);


        boolean auth = ellyTest.authenticate();
        if(auth) {
            List<EllyTerminalModel> terminalList = ellyTest.terminalList();
            if(terminalList != null) {
                for (EllyTerminalModel terminal : terminalList) {
                    System.out.println("TERMINAL: " + terminal.getTerminalId() + ": " + terminal.getName() + " (" + terminal.getLocation() + ")");
                }
            }

            //void
            ellyPosStatusPrint("PaymentCancel", String.valueOf(ellyTest.paymentVoid(paymentIdentifier)));
            Thread.sleep(TimeUnit.SECONDS.toMillis(1));


            EllyPaymentStatusModel status;

            status = ellyTest.paymentStatus(paymentIdentifier);
            ellyPosStatusPrint("PaymentStatus", status);
        }
    }

    /**
     * Only authenticates and prints the status of an existing payment; no terminal list is
     * fetched.
     */
    public static void ellyPosStatus(String paymentIdentifier) throws Exception, InterruptedException, ExecutionException, IOException {
        EllyConfigModel config = new EllyConfigModelImpl();
        config.setBaseUrl("https://staging-api.lab4pay.rocks");
        config.setTerminalIdentifier("0PRW7");
        config.setEcrIdentifier("YOUR_ECR_IDENTIFIER");
        config.setEcrSecret("YOUR_ECR_SECRET");
        config.setTimeoutSeconds(10);

        EllyPosTest ellyTest = new EllyPosTest(config);


        boolean auth = ellyTest.authenticate();
        if(auth) {
            EllyPaymentStatusModel status;

            status = ellyTest.paymentStatus(paymentIdentifier);
            ellyPosStatusPrint("PaymentStatus", status);
        }
    }


    /**
     * Serializes the status through JsonService and prints it between matching header lines.
     */
    private static void ellyPosStatusPrint(String name, EllyPaymentStatusModel status) {
        String json = JsonService.serializeObject(status);

        System.out.println("############### " + name + " ###############");
        System.out.println(json);
        System.out.println("############### " + name + " ###############");
    }

    /**
     * Overload for results that are already text, such as boolean outcomes turned into strings.
     */
    private static void ellyPosStatusPrint(String name, String status) {
        System.out.println("############### " + name + " ###############");
        System.out.println(status);
        System.out.println("############### " + name + " ###############");
    }
}
