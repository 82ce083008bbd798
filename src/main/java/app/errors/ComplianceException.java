package app.errors;

/**
 * Thrown when a command or policy may not run because the device's passcode does not meet the
 * required policy. Command handling reports it to the server apart from other failures.
 */
public class ComplianceException extends Exception {
}
