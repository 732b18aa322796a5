package fi.sylevik.netlab.net.console;

/**
 * Answers the console commands that the console itself does not know.
 */
public interface ConsoleCommandHandler {
    /**
     * @return the reply to write back to the client
     */
    String handle(String command, String[] arguments, ConsoleClient client);
}
