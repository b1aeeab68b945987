package A5;

/** Starts a message with the given text, for callers that append to it. */
public final class W0_2 {
    public static StringBuilder J(String text) {
        StringBuilder builder = new StringBuilder();
        builder.append(text);
        return builder;
    }
}
