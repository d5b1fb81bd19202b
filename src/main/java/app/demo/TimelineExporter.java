/*
 * Exporters report a format string and suspend while exporting a DemoTimeline from input into
 * outputDir, resuming with ExportedFile entries.
 */
package app.demo;

public interface TimelineExporter {

    java.lang.String getFormat();

    java.lang.Object exportTimeline(
    com.altatix.demo.present.DemoTimeline timeline,
    java.nio.file.Path input,
    java.nio.file.Path outputDir,
    kotlin.coroutines.Continuation<? super java.util.List<com.altatix.demo.export.ExportedFile>> $completion);
}
