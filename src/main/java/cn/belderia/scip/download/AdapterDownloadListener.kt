/*
 * Supplies do-nothing defaults for these eleven OkDownload callbacks, which report a task's life
 * from taskStart through the connection trial, then either downloadFromBeginning or
 * downloadFromBreakpoint, then connectStart, connectEnd and the fetch calls of each block, to
 * taskEnd.
 */
package cn.belderia.scip.download

import com.liulishuo.okdownload.DownloadListener
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause

/**
 * OkDownload's DownloadListener with every callback empty, so a listener overrides only those it
 * needs.
 */
interface AdapterDownloadListener : DownloadListener {
    override fun taskStart(task: DownloadTask) {}

    override fun connectTrialStart(task: DownloadTask, requestHeaderFields: MutableMap<String, MutableList<String>>) {}

    override fun connectTrialEnd(task: DownloadTask, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {}

    /**
     * Called instead of downloadFromBreakpoint when a saved breakpoint can't be used, with cause
     * saying why.
     */
    override fun downloadFromBeginning(task: DownloadTask, info: BreakpointInfo, cause: ResumeFailedCause) {}

    override fun downloadFromBreakpoint(task: DownloadTask, info: BreakpointInfo) {}

    override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, MutableList<String>>) {}

    override fun connectEnd(task: DownloadTask, blockIndex: Int, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {}

    override fun fetchStart(task: DownloadTask, blockIndex: Int, contentLength: Long) {}

    /**
     * increaseBytes counts only the bytes added since the previous call for that block, so showing
     * progress means summing them.
     */
    override fun fetchProgress(task: DownloadTask, blockIndex: Int, increaseBytes: Long) {}

    override fun fetchEnd(task: DownloadTask, blockIndex: Int, contentLength: Long) {}

    /**
     * realCause is nullable, so an override must allow for no exception.
     */
    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?) {}
}
