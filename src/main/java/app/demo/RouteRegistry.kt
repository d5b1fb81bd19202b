/*
 * Builds a new list of CandidateLookup entries on every call, one per framework, each tagged with
 * a surface (web, mobile or terminal) and a kind (page, screen or endpoint).
 * PatternCandidateSource entries read the route from the file path. For src/app/blog/[id]/page.tsx
 * the Next.js app router regex captures /blog/[id]. For pages/about/index.tsx the pages rule
 * captures /about, because its lazy repeat lets the optional /index split off, and pages/index.tsx
 * gives an empty group. RouteCandidateSource entries pair a file filter in pattern with a content
 * regex in routePattern. Flask supplies GET as defaultMethod.
 */
package app.demo

/** Known route and screen sources, by framework. */
object RouteRegistry {
    /**
     * Matches names ending in .js, .jsx, .ts, .tsx, .mjs, .cjs or .vue, anchored at the end so
     * "app.ts.map" does not match. It is the file filter for the React Router, Router config,
     * TanStack Router, React Native and Express-style entries, whose regexes accept ", ' or `
     * quotes. In app.get('/users', h) the Express-style entry captures get in group 1 and /users
     * in group 2. Router config's bare path: key would match almost any object literal, so that
     * entry also carries a guardPattern listing router setup calls.
     */
    private val SCRIPT_EXT = Regex("""\.(jsx?|tsx?|mjs|cjs|vue)$""")
    private val JVM_EXT = Regex("""\.(kt|java)$""")

    /**
     * In entries that set pathGroup = 2 and methodGroup = 1, the regex captures the HTTP verb in
     * group 1 and the path in group 2. In the other entries, group 1 holds the path or screen
     * name.
     */
    fun defaultSources(): List<CandidateLookup> = listOf(
        RouteCandidateSource(
            framework = "React Router",
            surface = "web", kind = "page", pattern = SCRIPT_EXT,
            routePattern = Regex("""<Route\b[^>]*?\bpath=\{?\s*["'`]([^"'`]+)["'`]"""),
        ),
        RouteCandidateSource(
            framework = "Router config",
            surface = "web", kind = "page", pattern = SCRIPT_EXT,
            routePattern = Regex("""\bpath\s*:\s*["'`]([^"'`]*)["'`]"""),
            guardPattern = Regex("""createBrowserRouter|createHashRouter|createMemoryRouter|useRoutes|createRouter|RouterModule|VueRouter"""),
        ),
        RouteCandidateSource(
            framework = "TanStack Router",
            surface = "web", kind = "page", pattern = SCRIPT_EXT,
            routePattern = Regex("""createFileRoute\(\s*["'`]([^"'`]+)["'`]"""),
        ),
        PatternCandidateSource(
            framework = "Next.js app router",
            surface = "web", kind = "page",
            pattern = Regex("""(?:^|/)app((?:/[^/]+)*)/page\.(?:tsx|jsx|ts|js|mdx)$"""),
        ),
        PatternCandidateSource(
            framework = "pages folder (Next.js, or page components)",
            surface = "web", kind = "page",
            // Skips pages/api, which is matched as API routes below.
            pattern = Regex("""(?:^|/)pages((?:/(?!api/)[^/]+)*?)(?:/index)?\.(?:tsx|jsx|ts|js)$"""),
        ),
        PatternCandidateSource(
            framework = "SvelteKit",
            surface = "web", kind = "page",
            pattern = Regex("""(?:^|/)src/routes((?:/[^/]+)*)/\+page\.svelte$"""),
        ),
        PatternCandidateSource(
            framework = "Nuxt",
            surface = "web", kind = "page",
            pattern = Regex("""(?:^|/)pages((?:/[^/]+)*?)(?:/index)?\.vue$"""),
        ),
        RouteCandidateSource(
            framework = "React Native",
            surface = "mobile", kind = "screen", pattern = SCRIPT_EXT,
            routePattern = Regex("""<(?:\w+\.)?Screen\b[^>]*?\bname=["']([^"']+)["']"""),
        ),
        PatternCandidateSource(
            framework = "Next.js route handler",
            surface = "terminal", kind = "endpoint",
            pattern = Regex("""(?:^|/)app((?:/[^/]+)*)/route\.(?:ts|js)$"""),
            methodRegex = Regex("""export\s+(?:async\s+)?(?:function|const)\s+(GET|POST|PUT|DELETE|PATCH)\b"""),
        ),
        PatternCandidateSource(
            framework = "Next.js API route",
            surface = "terminal", kind = "endpoint",
            pattern = Regex("""(?:^|/)pages(/api(?:/[^/]+)*?)(?:/index)?\.(?:ts|js)$"""),
            methodRegex = Regex("""req\.method\s*===?\s*["'](GET|POST|PUT|DELETE|PATCH)["']"""),
        ),
        RouteCandidateSource(
            framework = "Ktor",
            surface = "terminal", kind = "endpoint", pattern = Regex("""\.kts?$"""),
            routePattern = Regex("""\b(get|post|put|delete|patch)\s*\(\s*"(/[^"]*)""""),
            pathGroup = 2, methodGroup = 1,
            guardPattern = Regex("""io\.ktor"""),
        ),
        RouteCandidateSource(
            framework = "Spring",
            surface = "terminal", kind = "endpoint", pattern = JVM_EXT,
            routePattern = Regex("""@(Get|Post|Put|Delete|Patch)Mapping\(\s*(?:(?:value|path)\s*=\s*)?\[?\s*"([^"]*)""""),
            pathGroup = 2, methodGroup = 1,
            basePattern = Regex("""@RequestMapping\(\s*(?:(?:value|path)\s*=\s*)?\[?\s*"([^"]*)""""),
        ),
        RouteCandidateSource(
            framework = "Micronaut",
            surface = "terminal", kind = "endpoint", pattern = JVM_EXT,
            routePattern = Regex("""@(Get|Post|Put|Delete|Patch)\b(?:\(\s*(?:(?:value|uri)\s*=\s*)?"([^"]*)")?"""),
            pathGroup = 2, methodGroup = 1,
            guardPattern = Regex("""io\.micronaut"""),
            basePattern = Regex("""@Controller\(\s*(?:(?:value|uri)\s*=\s*)?"([^"]*)""""),
        ),
        RouteCandidateSource(
            framework = "Express-style",
            surface = "terminal", kind = "endpoint", pattern = SCRIPT_EXT,
            routePattern = Regex("""\b(?:app|router|server|api|fastify|hono|routes)\.(get|post|put|delete|patch)\(\s*["'`](/[^"'`]*)["'`]"""),
            pathGroup = 2, methodGroup = 1,
        ),
        RouteCandidateSource(
            framework = "FastAPI",
            surface = "terminal", kind = "endpoint", pattern = Regex("""\.py$"""),
            routePattern = Regex("""@\w+\.(get|post|put|delete|patch)\(\s*["'](/[^"']*)["']"""),
            pathGroup = 2, methodGroup = 1,
        ),
        RouteCandidateSource(
            framework = "Flask",
            surface = "terminal", kind = "endpoint", pattern = Regex("""\.py$"""),
            routePattern = Regex("""@\w+\.route\(\s*["'](/[^"']*)["']"""),
            defaultMethod = "GET",
        ),
        RouteCandidateSource(
            framework = "Go net/http",
            surface = "terminal", kind = "endpoint", pattern = Regex("""\.go$"""),
            routePattern = Regex("""HandleFunc\(\s*"(?:(GET|POST|PUT|DELETE|PATCH) )?(/[^"]*)""""),
            pathGroup = 2, methodGroup = 1,
        ),
        RouteCandidateSource(
            framework = "Gin/Echo",
            surface = "terminal", kind = "endpoint", pattern = Regex("""\.go$"""),
            routePattern = Regex("""\.(GET|POST|PUT|DELETE|PATCH)\(\s*"(/[^"]*)""""),
            pathGroup = 2, methodGroup = 1,
        ),
        RouteCandidateSource(
            framework = "Rails",
            surface = "terminal", kind = "endpoint",
            pattern = Regex("""(?:^|/)config/routes\.rb$"""),
            routePattern = Regex("""^\s*(get|post|put|delete|patch)\s+['"](/?[^'"]+)['"]""", RegexOption.MULTILINE),
            pathGroup = 2, methodGroup = 1,
        ),
    )
}
