package app.model;

/**
 * One auto greeting the user wrote, as kept by GreetingRepository.
 */
public final class GreetingMessage {
    private final long id;
    private final String message;

    public GreetingMessage(long id, String message) {
        this.id = id;
        this.message = message;
    }

    public final Long getId() {
        return id;
    }

    public final String getMessage() {
        return message;
    }
}
