package unnamed

import com.alravia.dbschema.sys.licensing.states.BaseLicenseState
import com.alravia.dbschema.sys.licensing.states.ExpiredState
import com.alravia.dbschema.sys.licensing.states.LicensedState

/** The licence key carried by [state], or null for a state that holds no key. */
fun findLicenseKey(state: BaseLicenseState): String? = when (state) {
    is LicensedState -> state.e()
    is ExpiredState -> state.e()
    else -> null
}
