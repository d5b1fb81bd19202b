package app.demo

import kotlin.text.Regex
import kotlin.text.RegexOption

/** Known route and screen sources, by framework. */
object RouteRegistry {
    /**
     * Anchored with $, so only the final extension counts: js, jsx, ts, tsx, mjs, cjs or vue.
     */
    private val SCRIPT_EXT = Regex("""\.(jsx?|tsx?|mjs|cjs|vue)$""")
    /**
     * Ktor uses its own \.kts?$ pattern instead, so it also takes .kts scripts.
     */
    private val JVM_EXT = Regex("""\.(kt|java)$""")

    /**
     * In entries that set pathGroup = 2 and verbGroup = 1, the regex captures the HTTP verb in
     * group 1 and the path in group 2. In the other entries, group 1 holds the path or screen
     * name.
     */
    val RouteCandidateLookupRegistry: List<CandidateLookup> = listOf(
        RouteCandidateSource(
            name = "React Router",
            nativePath = "web", surface = "page", extensions = SCRIPT_EXT,
            pathRegex = Regex("""<Route\b[^>]*?\bpath=\{?\s*["'`]([^"'`]+)["'`]"""),
        ),
        RouteCandidateSource(
            name = "Router config",
            nativePath = "web", surface = "page", extensions = SCRIPT_EXT,
            pathRegex = Regex("""\bpath\s*:\s*["'`]([^"'`]*)["'`]"""),
            fileHint = Regex("""createBrowserRouter|createHashRouter|createMemoryRouter|useRoutes|createRouter|RouterModule|VueRouter"""),
        ),
        RouteCandidateSource(
            name = "TanStack Router",
            nativePath = "web", surface = "page", extensions = SCRIPT_EXT,
            pathRegex = Regex("""createFileRoute\(\s*["'`]([^"'`]+)["'`]"""),
        ),
        PatternCandidateSource(
            name = "Next.js app router",
            nativePath = "web", surface = "page",
            filePattern = Regex("""(?:^|/)app((?:/[^/]+)*)/page\.(?:tsx|jsx|ts|js|mdx)$"""),
        ),
        PatternCandidateSource(
            name = "pages folder (Next.js, or page components)",
            nativePath = "web", surface = "page",
            // Skips pages/api, which is matched as API routes below.
            filePattern = Regex("""(?:^|/)pages((?:/(?!api/)[^/]+)*?)(?:/index)?\.(?:tsx|jsx|ts|js)$"""),
        ),
        PatternCandidateSource(
            name = "SvelteKit",
            nativePath = "web", surface = "page",
            filePattern = Regex("""(?:^|/)src/routes((?:/[^/]+)*)/\+page\.svelte$"""),
        ),
        PatternCandidateSource(
            name = "Nuxt",
            nativePath = "web", surface = "page",
            filePattern = Regex("""(?:^|/)pages((?:/[^/]+)*?)(?:/index)?\.vue$"""),
        ),
        RouteCandidateSource(
            name = "React Native",
            nativePath = "mobile", surface = "screen", extensions = SCRIPT_EXT,
            pathRegex = Regex("""<(?:\w+\.)?Screen\b[^>]*?\bname=["']([^"']+)["']"""),
        ),
        PatternCandidateSource(
            name = "Next.js route handler",
            nativePath = "terminal", surface = "endpoint",
            filePattern = Regex("""(?:^|/)app((?:/[^/]+)*)/route\.(?:ts|js)$"""),
            httpPinRegex = Regex("""export\s+(?:async\s+)?(?:function|const)\s+(GET|POST|PUT|DELETE|PATCH)\b"""),
        ),
        PatternCandidateSource(
            name = "Next.js API route",
            nativePath = "terminal", surface = "endpoint",
            filePattern = Regex("""(?:^|/)pages(/api(?:/[^/]+)*?)(?:/index)?\.(?:ts|js)$"""),
            httpPinRegex = Regex("""req\.method\s*===?\s*["'](GET|POST|PUT|DELETE|PATCH)["']"""),
        ),
        RouteCandidateSource(
            name = "Ktor",
            nativePath = "terminal", surface = "endpoint", extensions = Regex("""\.kts?$"""),
            pathRegex = Regex("""\b(get|post|put|delete|patch)\s*\(\s*"(/[^"]*)""""),
            pathGroup = 2, verbGroup = 1,
            fileHint = Regex("""io\.ktor"""),
        ),
        RouteCandidateSource(
            name = "Spring",
            nativePath = "terminal", surface = "endpoint", extensions = JVM_EXT,
            pathRegex = Regex("""@(Get|Post|Put|Delete|Patch)Mapping\(\s*(?:(?:value|path)\s*=\s*)?\[?\s*"([^"]*)""""),
            pathGroup = 2, verbGroup = 1,
            prefixRegex = Regex("""@RequestMapping\(\s*(?:(?:value|path)\s*=\s*)?\[?\s*"([^"]*)""""),
        ),
        RouteCandidateSource(
            name = "Micronaut",
            nativePath = "terminal", surface = "endpoint", extensions = JVM_EXT,
            pathRegex = Regex("""@(Get|Post|Put|Delete|Patch)\b(?:\(\s*(?:(?:value|uri)\s*=\s*)?"([^"]*)")?"""),
            pathGroup = 2, verbGroup = 1,
            fileHint = Regex("""io\.micronaut"""),
            prefixRegex = Regex("""@Controller\(\s*(?:(?:value|uri)\s*=\s*)?"([^"]*)""""),
        ),
        RouteCandidateSource(
            name = "Express-style",
            nativePath = "terminal", surface = "endpoint", extensions = SCRIPT_EXT,
            pathRegex = Regex("""\b(?:app|router|server|api|fastify|hono|routes)\.(get|post|put|delete|patch)\(\s*["'`](/[^"'`]*)["'`]"""),
            pathGroup = 2, verbGroup = 1,
        ),
        RouteCandidateSource(
            name = "FastAPI",
            nativePath = "terminal", surface = "endpoint", extensions = Regex("""\.py$"""),
            pathRegex = Regex("""@\w+\.(get|post|put|delete|patch)\(\s*["'](/[^"']*)["']"""),
            pathGroup = 2, verbGroup = 1,
        ),
        RouteCandidateSource(
            name = "Flask",
            nativePath = "terminal", surface = "endpoint", extensions = Regex("""\.py$"""),
            pathRegex = Regex("""@\w+\.route\(\s*["'](/[^"']*)["']"""),
            defaultVerb = "GET",
        ),
        RouteCandidateSource(
            name = "Go net/http",
            nativePath = "terminal", surface = "endpoint", extensions = Regex("""\.go$"""),
            pathRegex = Regex("""HandleFunc\(\s*"(?:(GET|POST|PUT|DELETE|PATCH) )?(/[^"]*)""""),
            pathGroup = 2, verbGroup = 1,
        ),
        RouteCandidateSource(
            name = "Gin/Echo",
            nativePath = "terminal", surface = "endpoint", extensions = Regex("""\.go$"""),
            pathRegex = Regex("""\.(GET|POST|PUT|DELETE|PATCH)\(\s*"(/[^"]*)""""),
            pathGroup = 2, verbGroup = 1,
        ),
        RouteCandidateSource(
            name = "Rails",
            nativePath = "terminal", surface = "endpoint",
            extensions = Regex("""(?:^|/)config/routes\.rb$"""),
            pathRegex = Regex("""^\s*(get|post|put|delete|patch)\s+['"](/?[^'"]+)['"]""", RegexOption.MULTILINE),
            pathGroup = 2, verbGroup = 1,
        ),
    )
}
