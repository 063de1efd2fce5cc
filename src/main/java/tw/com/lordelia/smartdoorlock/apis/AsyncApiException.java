/*
 * Unchecked exception that carries a status code string alongside the usual message or cause, plus
 * an optional secondary code. The two-argument constructors set optionalCode to an empty string,
 * so getOptionalCode returns empty rather than null unless a four-argument constructor is given
 * null.
 */
package tw.com.lordelia.smartdoorlock.apis;

public final class AsyncApiException extends RuntimeException {

    private String statusCode;
    private String optionalCode;

    public String getStatusCode() {
        return statusCode;
    }

    public String getOptionalCode() {
        return optionalCode;
    }

    public AsyncApiException(String statusCode, String errorMessage) {
        super(errorMessage);
        this.statusCode = statusCode;
        this.optionalCode = "";
    }

    public AsyncApiException(String statusCode, Throwable throwable) {
        super(throwable);
        this.statusCode = statusCode;
        this.optionalCode = "";
    }

    public AsyncApiException(String statusCode, String errorMessage, String optionalCode) {
        super(errorMessage);
        this.statusCode = statusCode;
        this.optionalCode = optionalCode;
    }

    public AsyncApiException(String statusCode, Throwable throwable, String optionalCode) {
        super(throwable);
        this.statusCode = statusCode;
        this.optionalCode = optionalCode;
    }

}
