/*
 * Stand-in for React Native's headless JS runtime start: the real HeadlessJsTaskService first starts
 * a JavaScript engine, which can't run here. This hands the task to the running React context
 * through React Native's own HeadlessJsTaskContext, as React Native does once its engine is up.
 */
package com.ralvinia.geofence.stubs

import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowService

@Implements(HeadlessJsTaskService::class)
class ShadowHeadlessJsTaskService : ShadowService() {
    @Implementation
    protected fun startTask(taskConfig: HeadlessJsTaskConfig) {
        HeadlessJsTaskContext.getInstance(JavaScriptSide.running).startTask(taskConfig)
    }
}
