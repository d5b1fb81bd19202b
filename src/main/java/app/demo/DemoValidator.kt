package app.demo

import com.altatix.client.request.DemoNeed
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget

/**
 * Checks a [DemoScript] and returns the problems found, in plain words.
 *
 * Besides the checks that do not depend on the surface, this checks that every need's folder stays
 * inside the open folder and that every `{{placeholder}}` names a defined test value.
 *
 * The surface's own checks run last, by the [ScriptRunner] keyed by its [ScriptRunner.kind].
 */
class DemoValidator(surfaces: List<ScriptRunner>) {

    private val surfacesByKind = surfaces.associateBy { it.kind }
    fun surfaceNames(): Set<String> = surfacesByKind.keys.filterNotNullTo(LinkedHashSet())

    init {
        // Two runners claiming a kind would make one of them unreachable.
        require(surfacesByKind.size == surfaces.size) { "Two surfaces share a kind." }
    }

    fun findSurface(kind: String): ScriptRunner? = surfacesByKind[kind]

    /**
     * An empty list means the script passed; the surface's own problems follow the shared ones.
     */
    fun validate(script: DemoScript): List<String> {
        val errors = mutableListOf<String>()

        if (script.title.isBlank() || script.title.length > MaxTitle) {
            errors += "Give the demo a title of at most $MaxTitle characters."
        }

        // Resolve the surface the remaining checks depend on; an unknown kind ends the checks.
        val surface = surfacesByKind[script.surface] ?: return errors + "Unknown surface \"${script.surface}\"; use one of ${surfaceNames().joinToString()}."

        if (script.scenes.isEmpty() || script.scenes.size > MaxScenes) {
            errors += "A demo has 1 to $MaxScenes scenes."
        }
        if (script.setup.size > MaxSetup) {
            errors += "Setup has at most $MaxSetup steps."
        }

        val sceneIds = script.scenes.map { it.id }
        sceneIds.filterNot(sceneIdPattern::matches).forEach { id ->
            errors += "Scene id \"$id\" must be a short lowercase name (a-z, 0-9, -)."
        }
        // Each repeated id is reported once, however many times it appears.
        sceneIds.groupBy { it }.filterValues { it.size > 1 }.keys.forEach { id ->
            errors += "Scene id \"$id\" is used twice."
        }

        // Step numbers in messages start at 1.
        script.setup.forEachIndexed { index, step ->
            checkStep(surface, step, "Setup step ${index + 1}")?.let(errors::add)
        }
        for (scene in script.scenes) {
            if (scene.title.isBlank()) errors += "Scene ${scene.id} needs a title."
            if (scene.caption.length > MaxCaption) errors += "Scene ${scene.id}'s caption is longer than $MaxCaption characters."
            if (scene.steps.isEmpty() || scene.steps.size > MaxStepsPerScene) {
                errors += "Scene ${scene.id} has 1 to $MaxStepsPerScene steps."
            }
            scene.steps.forEachIndexed { index, step ->
                checkStep(surface, step, "Scene ${scene.id}, step ${index + 1}")?.let(errors::add)
            }
            // Focus is optional and is checked only when set.
            scene.focus?.let { checkTarget(it, "Scene ${scene.id}'s focus") }?.let(errors::add)
        }

        // Test values: a limited number, each valid, with unique names.
        if (script.data.size > MaxData) {
            errors += "A demo has at most $MaxData test values."
        }
        for (datum in script.data) {
            DemoScriptTemplates.validateDatum(datum)?.let(errors::add)
        }
        script.data.groupBy { it.name }.filterValues { it.size > 1 }.keys.forEach { name ->
            errors += "Test value $name is defined twice."
        }

        // What must run first: a name, a command, and a folder that stays in the opened folder.
        if (script.needs.size > MaxNeeds) {
            errors += "A demo needs at most $MaxNeeds things running first."
        }
        for (need in script.needs) {
            checkNeed(need)?.let(errors::add)
        }
        script.needs.groupBy { it.name }.filterValues { it.size > 1 }.keys.forEach { name ->
            errors += "\"$name\" is needed twice."
        }

        // Every {{placeholder}} used must name a defined test value.
        val defined = script.data.map { it.name }.toSet()
        // The set difference reports each undefined name once; defined values that are never used
        // are not an error.
        val placeholders = DemoScriptTemplates.collectPlaceholders(script)
        (placeholders - defined).forEach { name ->
            errors += "{{$name}} is used but no test value is named $name."
        }

        // Surface-specific checks belong to the surface's runner.
        return errors + surface.checkScript(script)
    }

    /** One reason a "what runs first" entry cannot be started, or null when it can. */
    fun checkNeed(need: DemoNeed): String? = when {
        // The branches run in order and only the first failure is reported, so the ready address
        // is checked only when name, command and folder all pass.
        need.name.isBlank() || need.name.length > MaxNeedName ->
            "A need has a short name, such as \"Postgres\" or \"API server\"."
        need.command.isBlank() || need.command.length > MaxValue -> "${need.name}: give the command that starts it."
        // Rejects an absolute folder in either slash kind or with a drive letter, or any ".." part,
        // splitting on both slash kinds: "web/api" passes, while "web/../..", "/srv", "\\srv" and
        // "C:\\srv" fail.
        absoluteFolderPattern.containsMatchIn(need.cwd) || need.cwd.split('/', '\\').any { it == ".." } ->
            "${need.name}: its folder must be inside the open folder."
        else -> AddressValidator.validateUrl(need.ready)?.let { "${need.name}: $it" }
    }

    /**
     * Returns only the first problem with a step, so each step adds at most one message; the
     * target is checked only once the step fits its action's shape.
     */
    private fun checkStep(surface: ScriptRunner, step: DemoStep, where: String): String? {
        val shape = surface.actions[step.action]
            ?: return "$where: \"${step.action}\" is not a ${surface.kind} action; use one of ${surface.actions.keys.joinToString()}."
        if (shape.target && step.target == null) return "$where: ${step.action} needs a target."
        if (!shape.target && step.target != null) return "$where: ${step.action} takes no target."
        if (shape.value && step.value.isNullOrEmpty()) return "$where: ${step.action} needs a value."
        // The length limit applies even to actions that take no value.
        if ((step.value?.length ?: 0) > MaxValue) return "$where: its value is longer than $MaxValue characters."
        step.target?.let { checkTarget(it, where) }?.let { return it }
        return null
    }

    /**
     * A target found by role may have a blank name, and a role must be set exactly when found by
     * role: by "role" with no role fails, as does by "label" with a role set.
     */
    private fun checkTarget(target: DemoTarget, where: String): String? = when {
        target.by !in TargetAttributes -> "$where: a target is found by one of ${TargetAttributes.joinToString()}, not \"${target.by}\"."
        target.name.isBlank() && target.by != "role" -> "$where: the target needs the name a person sees."
        (target.by == "role") != (target.role != null) -> "$where: give a role exactly when the target is found by role."
        else -> null
    }

    companion object {
        private const val MaxTitle = 120
        private const val MaxScenes = 30
        private const val MaxSetup = 20
        private const val MaxStepsPerScene = 20
        private const val MaxCaption = 400
        private const val MaxValue = 2_000
        private const val MaxData = 40
        private const val MaxNeeds = 8
        private const val MaxNeedName = 60
        /**
         * matches() needs the whole id to fit: a letter, then up to 63 more, so 1 to 64
         * characters.
         */
        private val sceneIdPattern = Regex("[a-z][a-z0-9-]{0,63}")
        /** A folder that starts at a root: either slash kind, or a drive letter such as "C:". */
        private val absoluteFolderPattern = Regex("""^([/\\]|[A-Za-z]:)""")

        /** What a target can be found by. */
        private val TargetAttributes = setOf("role", "label", "text", "placeholder", "title")
    }
}
