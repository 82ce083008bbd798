/*
 * Gives the container id that EmailEntryFragment replaces.
 */
package app.ui;

public interface Identifiable {
    int getId();
}
