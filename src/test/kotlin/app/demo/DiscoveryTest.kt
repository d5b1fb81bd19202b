/*
 * Checks the project scan and the ffmpeg setup against small inputs built in the tests. A fixed
 * list of file paths and contents serves as the project: the scan must find its pages, screens,
 * endpoints and dev-server addresses, skip dependency folders, and tie saved suggestions to the
 * exact scan. The ffmpeg tests find a binary through an environment map and fetch a pinned build
 * from a local HTTP server. That fetch is refused on a wrong checksum, a missing asset or an
 * unknown platform. Tests that write files do so inside a Workspace closed by use.
 */
package app.demo

import com.altatix.demo.discover.DemoSuggestions
import com.altatix.demo.export.FfmpegDownload
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DiscoveryTest {
    /**
     * Path and content pairs; lines count from 1. The node_modules file must not be read,
     * vite.config.ts sets port 5180 on its third line, and package.json passes port 4000 on its
     * first.
     */
    private val project = listOf(
        "web/src/App.tsx" to "import x\n<Routes>\n  <Route path=\"/orders\" element={<Orders/>} />\n  <Route path='/orders/:id' />\n</Routes>",
        "web/app/settings/(team)/page.tsx" to "export default function Page() {}",
        "web/app/api/orders/route.ts" to "export async function GET() {}\nexport async function POST() {}",
        "api/server.js" to "const app = express()\n\napp.get('/api/health', h)\nrouter.post(\"/api/orders\", c)",
        "api/src/OrderController.java" to "@RequestMapping(\"/api/v1\")\nclass C {\n  @GetMapping(\"/orders\")\n  List<Order> all() {}\n}",
        "mobile/App.js" to "<Stack.Screen name=\"Home\" component={Home} />",
        "web/vite.config.ts" to "export default {\n  server: {\n    port: 5180,\n  },\n}",
        "api/package.json" to "{\"scripts\": {\"dev\": \"node server.js --port 4000\"}}",
        "web/node_modules/lib/routes.js" to "app.get('/hidden', h)",
    )

    @Test
    fun `scans a project for its pages, screens, endpoints and addresses`() {
        val scanner = DevServerScanner()
        // Only paths the scanner accepts are read, which drops the node_modules entry.
        val read = project.filter { scanner.isCandidatePath(it.first) }
        assertFalse(read.any { it.first.contains("node_modules") })
        val found = scanner.scan(read, truncated = false)
        assertEquals(
            listOf(
                "web page /orders web/src/App.tsx:3", "web page /orders/:id web/src/App.tsx:4",
                "web page /settings web/app/settings/(team)/page.tsx:1", "mobile screen Home mobile/App.js:1",
                "terminal endpoint GET /api/health api/server.js:3", "terminal endpoint GET /api/orders web/app/api/orders/route.ts:1",
                "terminal endpoint POST /api/orders web/app/api/orders/route.ts:2", "terminal endpoint GET /api/v1/orders api/src/OrderController.java:3",
            ).sorted(),
            found.candidates.map { listOfNotNull(it.surface, it.kind, it.method, it.path, "${it.file}:${it.line}").joinToString(" ") }.sorted(),
        )
        assertEquals(listOf("http://localhost:5180" to 3, "http://localhost:4000" to 1), found.origins.map { it.url to it.line })
        // Eight files were read, the nine less the node_modules one.
        assertEquals(project.size - 1, found.scannedFiles)
        // A port leads to the top folder of the file that declares it; a port no file declares
        // gives null.
        assertEquals("web", DevServerDetector.findDevServerRoot(5180, project))
        assertEquals("api", DevServerDetector.findDevServerRoot(4000, project))
        assertNull(DevServerDetector.findDevServerRoot(9999, project))
    }

    /**
     * Suggestions are saved with their scan and load only against an equal scan; dropping one file
     * changes the scan, so nothing loads.
     */
    @Test
    fun `keeps suggestions for the scan they were made for only`() = runBlocking {
        Workspace().use { ws ->
            val scanner = DevServerScanner()
            val scan = scanner.scan(project, false)
            val suggestions = DemoSuggestions { ws.home }
            suggestions.saveSuggestions(ws.folder, scan, listOf(mapOf("path" to "/orders")), "from the routes")
            val kept = suggestions.loadSuggestions(ws.folder, scanner.scan(project, false))!!
            assertEquals(listOf(mapOf<String, Any?>("path" to "/orders")) to "from the routes", kept.options to kept.note)
            assertNull(suggestions.loadSuggestions(ws.folder, scanner.scan(project.drop(1), false)))
        }
    }

    /**
     * Needs ffmpeg installed on the machine running it; install then reports that copy.
     */
    @Test
    fun `finds the machine's ffmpeg`() = runBlocking {
        Workspace().use { ws ->
            val installer = FfmpegInstaller(FfmpegDownload(ws.home), Notifier.create())
            assertEquals(true to "machine", installer.getStatus().let { it.installed to it.source })
            assertTrue(Files.isExecutable(installer.getFfmpegPath()!!))
            assertEquals("machine", installer.install().source)
            // A fake executable named ffmpeg is found through WTFCODE_FFMPEG, through PATH, and
            // through PATH when WTFCODE_FFMPEG names no file.
            val fake = Files.createFile(ws.root.resolve("ffmpeg")).also { it.toFile().setExecutable(true) }
            assertEquals(fake, FfmpegLocator.findFfmpeg(mapOf("WTFCODE_FFMPEG" to fake.toString())))
            assertEquals(fake, FfmpegLocator.findFfmpeg(mapOf("PATH" to ws.root.toString())))
            assertEquals(fake, FfmpegLocator.findFfmpeg(mapOf("WTFCODE_FFMPEG" to "/nowhere", "PATH" to ws.root.toString())))
        }
    }

    @Test
    fun `fetches the pinned ffmpeg only when it is the published one`() = runBlocking {
        // The served file is the gzip of a small shell script; the checksum covers the compressed
        // bytes.
        val binary = "#!/bin/sh\necho ffmpeg\n".toByteArray()
        val gzip = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(binary) } }.toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(gzip).joinToString("") { "%02x".format(it) }
        // Port 0 takes a free port; only a path ending in the asset name gets 200 and the gzip,
        // any other gets 404 with no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val found = exchange.requestURI.path.endsWith("/ffmpeg-linux-x64.gz")
                exchange.sendResponseHeaders(if (found) 200 else 404, if (found) gzip.size.toLong() else -1)
                exchange.responseBody.use { if (found) it.write(gzip) }
            }
            start()
        }
        val base = URI("http://127.0.0.1:${server.address.port}/release/")
        // The cast fails the test when ensureFfmpeg throws no CodedException.
        fun refusal(download: FfmpegDownload) = runBlocking { runCatching { download.ensureFfmpeg() }.exceptionOrNull() as CodedException }
        try {
            Workspace().use { ws ->
                val table = mapOf("linux-x64" to FfmpegDownload.Build("ffmpeg-linux-x64.gz", gzip.size.toLong(), sha))
                // Three refusals: a checksum that does not match, an asset the server lacks, no
                // platform key; none may leave a file under home.
                val wrongSum = refusal(FfmpegDownload(ws.home, base, platform = "linux-x64", builds = table.mapValues { it.value.copy(sha256 = "0".repeat(64)) }))
                assertContains(wrongSum.message, "its checksum differs")
                val missing = refusal(FfmpegDownload(ws.home, base, platform = "linux-x64", builds = table.mapValues { it.value.copy(asset = "other.gz") }))
                assertContains(missing.message, "the download answered 404")
                assertContains(refusal(FfmpegDownload(ws.home, base, platform = null, builds = table)).message, "(unknown)")
                assertEquals(emptyList(), Files.walk(ws.home).filter(Files::isRegularFile).toList())

                val download = FfmpegDownload(ws.home, base, platform = "linux-x64", builds = table)
                assertNull(download.findExecutable())
                assertEquals(gzip.size.toLong(), download.expectedSize())
                // The kept file holds the unzipped script, is found afterwards, and is the only
                // file under home.
                val kept = download.ensureFfmpeg()
                assertEquals(binary.toList(), Files.readAllBytes(kept).toList())
                assertEquals(kept, download.findExecutable())
                assertEquals(listOf(kept), Files.walk(ws.home).filter(Files::isRegularFile).toList())
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `names this machine's build by its system and processor`() {
        // The system name and the processor name both decide the key; a pair with no build, such
        // as Windows on arm64 or SunOS, gives null.
        assertEquals("darwin-arm64", FfmpegDownload.platformKey("Mac OS X", "aarch64"))
        assertEquals("linux-x64", FfmpegDownload.platformKey("Linux", "amd64"))
        assertEquals("win32-x64", FfmpegDownload.platformKey("Windows 11", "x86_64"))
        assertNull(FfmpegDownload.platformKey("Windows 11", "arm64"))
        assertNull(FfmpegDownload.platformKey("SunOS", "amd64"))
        assertNotNull(FfmpegDownload.builds["linux-arm64"])
    }
}
