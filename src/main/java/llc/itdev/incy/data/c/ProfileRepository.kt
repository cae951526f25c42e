package llc.itdev.incy.data.c

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import llc.itdev.incy.domain.model.Profile

/** The profiles, kept in profiles.json in the config dir. */
class f {
    private val profiles = MutableStateFlow<List<Profile>>(emptyList()) // pending: area B

    fun b(): StateFlow<List<Profile>> = profiles
}
