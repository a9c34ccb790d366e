/*
 * The account's profiles for web protection; IdsManager builds one lazily from the SDK context.
 */
package profiles

import android.content.Context

class ProfileManager(private val context: Context)
