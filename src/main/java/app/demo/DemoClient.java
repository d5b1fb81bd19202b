/*
 * Defines the client for demo jobs: recording, listing, fetching, stopping, cancelling, editing
 * and exporting jobs, checking needs and app status, and downloading artifacts. Each method taking
 * a Continuation is a Kotlin suspending call whose Object return is either the result type named
 * in the Continuation or the coroutine suspension marker. expandScript, getStepShapes and
 * getServerUrl return directly without suspending. Being AutoCloseable, an instance should be
 * closed once no longer used, for example with try-with-resources.
 */
package app.demo;

public interface DemoClient extends java.lang.AutoCloseable {

    java.util.List<java.lang.String> expandScript(com.altatix.client.request.DemoScript script);

    /**
     * The shapes nest twice: an outer string key leads to an inner map, whose string keys each
     * lead to one StepShape.
     */
    java.util.Map<java.lang.String, java.util.Map<java.lang.String, com.altatix.demo.surface.StepShape>> getStepShapes();

    /**
     * recordDemo, stopJob, submitWording, editScene, updateTags and submitRecording all resume
     * with a DemoJobResponse, while cancelJob alone resumes with Unit.
     */
    java.lang.Object recordDemo(com.altatix.client.request.DemoRecordRequest request, kotlin.coroutines.Continuation<? super com.altatix.client.response.DemoJobResponse> $completion);

    java.lang.Object listAllJobs(kotlin.coroutines.Continuation<? super java.util.List<com.altatix.client.response.DemoJobResponse>> $completion);

    java.lang.Object getJob(java.lang.String jobId, kotlin.coroutines.Continuation<? super com.altatix.client.response.DemoJobResponse> $completion);

    /**
     * downloadArtifact and exportBundle both resume with a Path rather than content, naming the
     * job by id plus an artifact name or a format string.
     */
    java.lang.Object downloadArtifact(java.lang.String jobId, java.lang.String artifact, kotlin.coroutines.Continuation<? super java.nio.file.Path> $completion);

    java.lang.Object listPendingJobs(kotlin.coroutines.Continuation<? super java.util.List<com.altatix.client.response.DemoJobResponse>> $completion);

    java.lang.Object cancelJob(java.lang.String jobId, kotlin.coroutines.Continuation<? super kotlin.Unit> $completion);

    /**
     * Takes a list and resumes with a list of DemoNeedStatus, while checkNeed does the same for a
     * single DemoNeed.
     */
    java.lang.Object checkNeeds(java.util.List<com.altatix.client.request.DemoNeed> needs, kotlin.coroutines.Continuation<? super java.util.List<com.altatix.client.response.DemoNeedStatus>> $completion);

    java.lang.Object checkNeed(com.altatix.client.request.DemoNeed need, kotlin.coroutines.Continuation<? super com.altatix.client.response.DemoNeedStatus> $completion);

    java.lang.Object getAppStatus(java.lang.String app, kotlin.coroutines.Continuation<? super com.altatix.client.response.DemoAppStatus> $completion);

    /**
     * This overload adds a platform string to the lookup, while the form above takes only the app.
     */
    java.lang.Object getAppStatus(java.lang.String app, java.lang.String platform, kotlin.coroutines.Continuation<? super com.altatix.client.response.DemoAppStatus> $completion);

    java.lang.String getServerUrl();

    java.lang.Object stopJob(java.lang.String jobId, kotlin.coroutines.Continuation<? super com.altatix.client.response.DemoJobResponse> $completion);

    java.lang.Object submitWording(java.lang.String jobId, com.altatix.client.request.DemoWording wording, kotlin.coroutines.Continuation<? super com.altatix.client.response.DemoJobResponse> $completion);

    java.lang.Object editScene(java.lang.String jobId, java.lang.String sceneId, com.altatix.client.request.DemoSceneEdit edit, kotlin.coroutines.Continuation<? super com.altatix.client.response.DemoJobResponse> $completion);

    java.lang.Object updateTags(java.lang.String jobId, java.util.List<java.lang.String> tags, kotlin.coroutines.Continuation<? super com.altatix.client.response.DemoJobResponse> $completion);

    java.lang.Object submitRecording(com.altatix.demo.chrome.ChromeFlows.Recorded recording, kotlin.coroutines.Continuation<? super com.altatix.client.response.DemoJobResponse> $completion);

    java.lang.Object exportBundle(java.lang.String jobId, java.lang.String format, kotlin.coroutines.Continuation<? super java.nio.file.Path> $completion);
}
