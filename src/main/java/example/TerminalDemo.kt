package example

import com.altatix.client.Json
import com.altatix.client.request.DemoRecordRequest
import com.altatix.client.request.DemoScript
import com.altatix.demo.DefaultDemoManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Records the terminal demo of a script file in a folder and prints the files it exported.
 * Usage: TerminalDemo <folder> <script.json>
 */
fun main(args: Array<String>) = runBlocking {
    val folder = Path.of(args[0]).toAbsolutePath().normalize()
    val script = Json.mapper.readValue(Files.readString(Path.of(args[1])), DemoScript::class.java)
    // The demos are kept outside the folder, under the system's temporary folder.
    val home = Path.of(System.getProperty("java.io.tmpdir"), "demo-home", folder.fileName.toString())
    DefaultDemoManager({ home }, { folder }).use { demos ->
        var job = demos.recordDemo(DemoRecordRequest(script, listOf("html", "mp4")))
        while (job.state == "recording" || job.state == "exporting") {
            delay(500)
            job = demos.getJob(job.id)
        }
        println("${job.title}: ${job.state}${job.problem?.let { " ($it)" }.orEmpty()}")
        for (export in job.exports) println("${demos.downloadArtifact(job.id, export.name)} (${export.bytes} bytes)")
    }
}
