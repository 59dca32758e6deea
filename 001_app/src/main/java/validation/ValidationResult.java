package validation;

/** The outcome of a name check: an empty message means the name passed. */
public class ValidationResult {
    private final String message;

    public ValidationResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
