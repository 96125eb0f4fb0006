/*
 * Two plain wrappers that each keep an Android Context.
 */
package loader

import android.content.Context

class ContextHolder(val context: Context)

class ContextLoader(val context: Context)
