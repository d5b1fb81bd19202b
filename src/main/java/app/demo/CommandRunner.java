/*
 * Runs a command string in projectDir under a millisecond timeout and an output file path,
 * suspending until it resumes with a CommandResult.
 */
package app.demo;

public interface CommandRunner {

    java.lang.Object runCommand(
    java.lang.String command,
    java.nio.file.Path projectDir, long timeoutMillis,
    java.nio.file.Path outputFile,
    kotlin.coroutines.Continuation<? super com.altatix.demo.surface.terminal.CommandResult> $completion);
}
