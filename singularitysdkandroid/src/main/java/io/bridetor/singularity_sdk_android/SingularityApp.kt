/*
 * Stores the running Application in a companion property as soon as its base context attaches, for
 * access elsewhere.
 */
package io.bridetor.singularity_sdk_android

import android.app.Application
import android.content.Context

class SingularityApp : Application() {


    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        singularityAppContext = this
    }
    companion object {
        lateinit var singularityAppContext: Application
    }
}
