package app.demo

import com.altatix.demo.CaptureLimits
import java.nio.file.Path

/**
 * The paths, limits and message listener for one recording run.
 */
public class RecordingOptions(
  public val inputPath: Path,
  public val outputPath: Path,
  public val limits: CaptureLimits,
  /** Called with each message the run reports. */
  public val listener: (String) -> Unit,
)
