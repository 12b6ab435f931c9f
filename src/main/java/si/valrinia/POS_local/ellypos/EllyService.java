/*
 * Wraps the Elly payment gateway REST API: it opens an HTTP client on the configured base URL,
 * exchanges the ECR secret for a bearer token, then uses that token to start, query, resend,
 * cancel and void payments and to list terminals. Calls must come in that order, because
 * initialize creates httpIo and authenticate stores httpToken, which every later request method
 * reads without a null check. Most failures are recorded in lastError by setLastErrorFromHttp and
 * reported as a null or false return, while authenticate throws instead. Successful payment
 * responses are copied into EllyPaymentStatusModelImpl.
 */
package si.valrinia.POS_local.ellypos;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.ellypos.ellymodels.EllyAuthRequestModel;
import si.valrinia.POS_local.ellypos.ellymodels.EllyAuthResponseModel;
import si.valrinia.POS_local.ellypos.ellymodels.EllyPaymentRequestModel;
import si.valrinia.POS_local.ellypos.ellymodels.EllyPaymentResponseModel;
import si.valrinia.POS_local.ellypos.ellymodels.EllyVoidRequestModel;
import si.valrinia.POS_local.ellypos.utils.HttpIOClient;
import si.valrinia.POS_local.ellypos.utils.HttpIOClientOptions;
import si.valrinia.POS_local.ellypos.utils.HttpIORequest;
import si.valrinia.POS_local.ellypos.utils.HttpIOResponse;
import si.valrinia.POS_local.ellypos.utils.HttpIOResponseEntity;
import si.valrinia.POS_local.ellypos.utils.HttpIOToken;

/**
 * Client for the Elly payment gateway REST API
 */
public class EllyService implements EllyServiceInterface {

    /**
     * Paths relative to the base URL; each {placeholder} is swapped by String.replace for a
     * URL-encoded value before the request is built.
     */
    private static final String AUTHENTICATE_ECR_URL = "/payment-gateway/auth/rest/ecr/{ecrId}/authenticate";
    private static final String AUTHENTICATE_TERMINAL_URL = "/payment-gateway/auth/rest/terminal/{terminalId}/authenticate";
    private static final String PAYMENT_START_URL = "/payment-gateway/ecr/rest/payment";
    private static final String PAYMENT_INFO_URL = "/payment-gateway/ecr/rest/payment/{ecrTransactionId}";
    private static final String PAYMENT_RESEND_URL = "/payment-gateway/ecr/rest/payment/{ecrTransactionId}/resend-notification";
    private static final String PAYMENT_CANCEL_URL = "/payment-gateway/ecr/rest/payment/{ecrTransactionId}/cancel";
    private static final String PAYMENT_VOID_URL = "/payment-gateway/ecr/rest/payment/{ecrTransactionId}/void";
    private static final String TERMINAL_LIST_URL = "/payment-gateway/ecr/rest/terminals";

    /**
     * Passed to the client options in initialize, so it applies to the client used by all methods
     * here.
     */
    private static final long HTTP_TIMEOUT_SECONDS = 15;

    private HttpIOClient httpIo;
    /**
     * Null until authenticate succeeds with a token in the body; startPayment and the other
     * request methods dereference it directly.
     */
    private HttpIOToken httpToken;
    private EllyConfigModel config;
    /**
     * Replaced on each recorded failure. Only authenticate, startPayment and getTerminalList clear
     * it first, so after a successful getPaymentInfo, resendPayment, cancelPayment or voidPayment
     * it may still hold an older error.
     */
    private EllyErrorModel lastError;
    /**
     * Sent as the Accept-Language header by startPayment, cancelPayment and voidPayment only.
     */
    private String languageIso2 = "en";


    /**
     * Leaves config and httpIo null, so initialize must be called before authenticate or any
     * request method.
     */
    public EllyService() {
        //empty service init
    }

    public EllyService(EllyConfigModel config) {
        initialize(config);
    }


    /**
     * Initializes the service with provided configuration
     *
     * @param config
     * @return true if the initialization was successful, false otherwise
     */
    public boolean initialize(EllyConfigModel config) {
        // config must be non-null because its base URL is read at once; the method always returns
        // true when it returns at all.
        this.config = config;

        HttpIOClientOptions options = new HttpIOClientOptions();

        options.setBaseUrl(config.getBaseUrl());
        options.setTimeout(HTTP_TIMEOUT_SECONDS);
        this.httpIo = new HttpIOClient(options);
        httpIo.open();

        return true;
    }

    /**
     * Returns information about last occurred error
     *
     * @return error info object
     */
    public EllyErrorModel getLastError() {
        return lastError;
    }

    public String getLanguageIso2() {
        return languageIso2;
    }

    public void setLanguageIso2(String value) {
        this.languageIso2 = value;
    }

    /**
     * Generate new identifier
     *
     * @return universal identifier
     */
    public String generateIdentifier() {
        // A random UUID in its 36-character hyphenated text form, suitable as a fresh payment
        // identifier for startPayment.
        return UUID.randomUUID().toString();
    }

    /**
     * Attempts to authenticate with Elly authentication server
     *
     * @return true if authentication was successful, otherwise an exception is thrown
     */
    public boolean authenticate() throws Exception, ExecutionException, InterruptedException {
        // Cleared so a successful call does not leave an earlier error visible through
        // getLastError.
        lastError = null;

        String url;
        try {
            // URL-encoding keeps reserved characters in the ECR id from breaking the path, e.g. an
            // id "ecr 1" becomes ".../ecr/ecr+1/authenticate". UTF-8 is always supported, so the
            // catch is not expected to run.
            url = AUTHENTICATE_ECR_URL.replace("{ecrId}", URLEncoder.encode(config.getEcrIdentifier(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        EllyAuthRequestModel authRequest = new EllyAuthRequestModel();
        // The secret travels only in the JSON body, not in the URL.
        authRequest.setSecret(config.getEcrSecret());

        String jsonContent = JsonService.serializeObject(authRequest);

        HttpIORequest request = new HttpIORequest();
        request.setUrl(url);
        request.setBody(jsonContent);
        request.setReadAsString(true);
        request.setReadAsByteArray(false);
        request.setJsonDeserialize(true);

        HttpIOResponseEntity<EllyAuthResponseModel> response;
        try {
            // Network I/O failures are rethrown unchecked, so they bypass lastError entirely.
            response = httpIo.httpPostJson(request, EllyAuthResponseModel.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Records lastError and then always throws: a null response gives a fixed message, a
        // response without a body gives its toString, otherwise the raw body text becomes the
        // exception message.
        if (response == null || !response.isSuccess() || response.isException()) {
            setLastErrorFromHttp(response);

            if(response==null) {
                throw new Exception("Unknown error during authentication: elly server returned null");
            }

            if(response.getContentString()==null) {
                throw new Exception("Unknown error during authentication: " + response.toString());
            }

            if(response.getContentString()!=null) {
                throw new Exception(response.getContentString());
            }
        }

        // On success a bearer token with its expiry is stored for later requests. If the body
        // could not be deserialized, true is still returned and httpToken keeps its previous
        // value, which may be null.
        if(response.isSuccess()) {
            if(response.getContentEntity()!=null) {
                // Authentication succeeded
                httpToken = new HttpIOToken();
                httpToken.setScheme("Bearer");
                httpToken.setToken(response.getContentEntity().getJwt());
                httpToken.setExpiresDate(response.getContentEntity().getExpiresOn());
            }
        }

        return true;
    }


    /**
     * Initiate new payment on Elly servers
     *
     * @param paymentInfo
     * @return EllyPaymentStatusModel with initial payment info, or null on error
     */
    public EllyPaymentStatusModel startPayment(EllyPaymentInfoModel paymentInfo)
            throws IOException, ExecutionException, InterruptedException {
        lastError = null;
        String url = PAYMENT_START_URL;

        //convert to request format
        EllyPaymentRequestModel ePaymentReq = new EllyPaymentRequestModel();

        ePaymentReq.setEcrTransactionId(paymentInfo.getPaymentIdentifier());
        ePaymentReq.setTerminalId(paymentInfo.getTerminalIdentifier());
        ePaymentReq.setReferenceNo(paymentInfo.getReferenceNumber());
        ePaymentReq.setCurrency(paymentInfo.getCurrencyCode());
        ePaymentReq.setAmount(paymentInfo.getAmount());
        // The terminal deadline is now plus the timeout, e.g. a timeout of 60 seconds gives the
        // current time plus 60000 ms.
        ePaymentReq.setMustAcceptBy(new Date(System.currentTimeMillis() + (paymentInfo.getTimeoutSeconds() * 1000)));
        // An empty item list is sent instead of none.
        ePaymentReq.setItems(new ArrayList<>());

        String jsonContent = JsonService.serializeObject(ePaymentReq);

        HttpIORequest request = new HttpIORequest();
        request.setUrl(url);
        request.setBody(jsonContent);
        request.setReadAsString(true);
        request.setReadAsByteArray(false);
        request.setJsonDeserialize(true);
        // Reads the token from authenticate; a NullPointerException here means authenticate was
        // not run or returned no token.
        request.setAuthScheme(this.httpToken.getScheme());
        request.setAuthToken(this.httpToken.getToken());
        request.addHeader("Accept-Language", languageIso2);

        HttpIOResponseEntity<EllyPaymentResponseModel> response = httpIo.httpPostJson(request, EllyPaymentResponseModel.class);
        // A null response, a non-success status or a transport exception all end as null, with
        // details in lastError.
        if ((response == null || !response.isSuccess()) || response.isException()) {
            setLastErrorFromHttp(response);

            return null;
        }

        return setPaymentStatusFromResponse(response.getContentEntity());
    }

    /**
     * Retrieve information about a specific payment transaction from Elly servers
     *
     * @param paymentIdentifier
     * @return EllyPaymentStatusModel with payment info, or null on error
     */
    public EllyPaymentStatusModel getPaymentInfo(String paymentIdentifier)
            throws IOException, ExecutionException, InterruptedException {
        // URLEncoder's UnsupportedEncodingException is an IOException, so it falls under the
        // method's throws clause instead of needing a catch.
        String url = PAYMENT_INFO_URL.replace("{ecrTransactionId}", URLEncoder.encode(paymentIdentifier, "UTF-8"));

        HttpIORequest request = new HttpIORequest();
        request.setUrl(url);
        request.setReadAsString(true);
        request.setReadAsByteArray(false);
        request.setJsonDeserialize(true);
        request.setAuthScheme(this.httpToken.getScheme());
        request.setAuthToken(this.httpToken.getToken());

        // A plain GET with no Accept-Language header, unlike startPayment.
        HttpIOResponseEntity<EllyPaymentResponseModel> response = httpIo.httpGet(request, EllyPaymentResponseModel.class);
        if ((response == null || !response.isSuccess()) || response.isException()) {
            setLastErrorFromHttp(response);

            return null;
        }

        return setPaymentStatusFromResponse(response.getContentEntity());
    }

    /**
     * Initiate a resend of the request to the terminal device
     *
     * @param paymentIdentifier
     * @return true if successful, false otherwise
     */
    public boolean resendPayment(String paymentIdentifier)
            throws IOException, ExecutionException, InterruptedException {
        String url = PAYMENT_RESEND_URL.replace("{ecrTransactionId}", URLEncoder.encode(paymentIdentifier, "UTF-8"));

        HttpIORequest request = new HttpIORequest();
        request.setUrl(url);
        request.setReadAsString(true);
        request.setReadAsByteArray(false);
        request.setJsonDeserialize(true);
        request.setAuthScheme(this.httpToken.getScheme());
        request.setAuthToken(this.httpToken.getToken());

        // The response body is parsed but not used; only the success flag matters.
        HttpIOResponseEntity<EllyPaymentResponseModel> response = httpIo.httpGet(request, EllyPaymentResponseModel.class);
        if ((response == null || !response.isSuccess()) || response.isException()) {
            setLastErrorFromHttp(response);

            return false;
        }

        // Reached only when isSuccess is true, so this always returns true.
        return response.isSuccess();
    }

    /**
     * Request cancellation of a payment transaction on Elly servers
     *
     * @param paymentIdentifier
     * @return true if successful, false otherwise
     */
    public boolean cancelPayment(String paymentIdentifier)
            throws IOException, ExecutionException, InterruptedException {
        String url = PAYMENT_CANCEL_URL.replace("{ecrTransactionId}", URLEncoder.encode(paymentIdentifier, "UTF-8"));

        HttpIORequest request = new HttpIORequest();
        request.setUrl(url);
        request.setReadAsString(true);
        request.setReadAsByteArray(false);
        request.setJsonDeserialize(true);
        request.setAuthScheme(this.httpToken.getScheme());
        request.setAuthToken(this.httpToken.getToken());
        request.addHeader("Accept-Language", languageIso2);

        // A POST with no body; the payment is identified by the URL alone.
        HttpIOResponseEntity<EllyPaymentResponseModel> response = httpIo.httpPostJson(request, EllyPaymentResponseModel.class);
        if ((response == null || !response.isSuccess()) || response.isException()) {
            setLastErrorFromHttp(response);

            return false;
        }

        return response.isSuccess();
    }

    /**
     * Initiate a void payment transaction on Elly servers
     *
     * @param paymentVoid
     * @return true if successful, false otherwise
     */
    public boolean voidPayment(EllyPaymentVoidModel paymentVoid)
            throws IOException, ExecutionException, InterruptedException {
        // The URL carries the new identifier for the void itself, while the body's
        // ecrTransactionId carries the identifier of the payment being voided.
        String url = PAYMENT_VOID_URL.replace("{ecrTransactionId}", URLEncoder.encode(paymentVoid.getPaymentIdentifier(), "UTF-8"));

        EllyVoidRequestModel voidRequest = new EllyVoidRequestModel();
        voidRequest.setEcrTransactionId(paymentVoid.getPaymentIdentifierOriginal());
        // Same deadline rule as startPayment: now plus the void's timeout in milliseconds.
        voidRequest.setMustAcceptBy(new Date(System.currentTimeMillis() + (paymentVoid.getTimeoutSeconds() * 1000)));

        String jsonContent = JsonService.serializeObject(voidRequest);

        HttpIORequest request = new HttpIORequest();
        request.setUrl(url);
        request.setBody(jsonContent);
        request.setReadAsString(true);
        request.setReadAsByteArray(false);
        request.setJsonDeserialize(true);
        request.setAuthScheme(this.httpToken.getScheme());
        request.setAuthToken(this.httpToken.getToken());
        request.addHeader("Accept-Language", languageIso2);

        HttpIOResponseEntity<EllyPaymentResponseModel> response = httpIo.httpPostJson(request, EllyPaymentResponseModel.class);
        if ((response == null || !response.isSuccess()) || response.isException()) {
            setLastErrorFromHttp(response);

            return false;
        }

        return response.isSuccess();
    }


    /**
     * Retrieve a list of buyer's terminal devices
     *
     * @return list of EllyTerminalModel objects
     */
    public List<EllyTerminalModel> getTerminalList()
            throws ExecutionException, InterruptedException {
        lastError = null;

        String url = TERMINAL_LIST_URL;

        HttpIORequest request = new HttpIORequest();
        request.setUrl(url);
        request.setReadAsString(true);
        request.setReadAsByteArray(false);
        request.setJsonDeserialize(true);
        request.setAuthScheme(this.httpToken.getScheme());
        request.setAuthToken(this.httpToken.getToken());

        // Asks for the raw body as a String so it can be parsed below into a generic list, which a
        // Class argument cannot describe.
        HttpIOResponseEntity<String> response = null;
        try {
            // An IOException is recorded in lastError with code 0 and its own description, and
            // the method returns null.
            response = httpIo.httpGet(request, String.class);
        } catch (IOException e) {
            e.printStackTrace();
            lastError = new EllyErrorModelImpl();
            lastError.setErrorCode(0);
            lastError.setErrorDescription(e.toString());
            lastError.setIsError(true);

            return null;
        }
        if ((response == null || !response.isSuccess()) || response.isException()) {
            setLastErrorFromHttp(response);

            return null;
        }

        Gson gson = GsonProvider.get();
        // The anonymous TypeToken subclass keeps the List<EllyTerminalModel> element type that
        // erasure would otherwise lose.
        Type type = new TypeToken<List<EllyTerminalModel>>() {
        }.getType();

        // Gson returns null for an empty or "null" body and throws an unchecked
        // JsonSyntaxException for malformed JSON, which is not caught here.
        List<EllyTerminalModel> terminals = gson.fromJson(response.getContentEntity(), type);
        return terminals;
    }


    // HELPER FUNCTIONS:

    /**
     * Sets the internal last error variable with last error occurred
     *
     * @param response
     */
    private void setLastErrorFromHttp(HttpIOResponse response) {
        // Always replaces lastError, in one of three cases: no response, a transport exception, or
        // an HTTP error status.
        lastError = new EllyErrorModelImpl();

        if (response == null) {
            // Code 0 marks errors that carry no HTTP status.
            lastError.setErrorCode(0);
            lastError.setErrorDescription("NULL RESPONSE");
            lastError.setIsError(true);

            return;
        }

        if (response.isException()) {
            lastError.setErrorCode(0);

            // The exception's toString includes its class name; the stored message is the
            // fallback, then a fixed text if both are null.
            Exception ex = response.getException();
            String errorDesc;
            if (ex != null) {
                errorDesc = ex.toString();
            } else {
                errorDesc = response.getExceptionMessage();
            }
            lastError.setErrorDescription(errorDesc != null ? errorDesc : "Unknown network error");
            lastError.setIsError(true);
        } else {
            // e.g. a 404 gives code 404 and the status line as description, and the body is kept
            // in errorHttpContent so callers can show the server's own message.
            lastError.setErrorCode(response.getStatusCode());
            lastError.setErrorDescription(response.getStatusLine());
            lastError.setIsError(true);

            String clientErrorDesc = response.getContentString();
            lastError.setErrorHttpContent(clientErrorDesc);
        }
    }

    /**
     * Extract information from response and set new EllyPaymentStatusModel
     *
     * @param response
     * @return EllyPaymentStatusModel filled with response info
     */
    private EllyPaymentStatusModel setPaymentStatusFromResponse(EllyPaymentResponseModel response) {
        // response must be non-null, or the first getter throws. Identifiers, currency and status
        // are copied as they are and may stay null, while the optional text fields below become ""
        // when absent.
        EllyPaymentStatusModel statusModel = new EllyPaymentStatusModelImpl();

        statusModel.setPaymentIdentifier(response.getEcrTransactionId());
        statusModel.setTerminalIdentifier(response.getTerminalId());
        statusModel.setReferenceNumber(response.getReferenceNo());
        statusModel.setTransactionIdentifier(response.getTransactionId());
        statusModel.setCurrencyCode(response.getCurrency());
        statusModel.setStatus(response.getStatus());
        statusModel.setFailureReason(response.getFailureReason() == null ? "" : response.getFailureReason());

        // Made per call because SimpleDateFormat is not thread-safe; it formats in the JVM's
        // default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        statusModel.setMustAcceptBy(response.getMustAcceptBy() == null ? "" : formatter.format(response.getMustAcceptBy()));

        statusModel.setPaymentProvider(response.getPaymentProvider() == null ? "" : response.getPaymentProvider());
        statusModel.setCardBrand(response.getCardBrand() == null ? "" : response.getCardBrand());

        // Slip fields are set only when the slip and the matching part exist, so they end up null,
        // "" or text depending on the response.
        if (response.getSlip() != null) {
            if (response.getSlip().getOriginal() != null) {
                statusModel.setSlipOriginalTextNarrow(response.getSlip().getOriginal().getTextDataNarrow() == null ? "" : response.getSlip().getOriginal().getTextDataNarrow());
                statusModel.setSlipOriginalTextWide(response.getSlip().getOriginal().getTextDataWide() == null ? "" : response.getSlip().getOriginal().getTextDataWide());
            }

            if (response.getSlip().getCopy() != null) {
                statusModel.setSlipCopyTextNarrow(response.getSlip().getCopy().getTextDataNarrow() == null ? "" : response.getSlip().getCopy().getTextDataNarrow());
                statusModel.setSlipCopyTextWide(response.getSlip().getCopy().getTextDataWide() == null ? "" : response.getSlip().getCopy().getTextDataWide());
            }
        }

        return statusModel;
    }

}
