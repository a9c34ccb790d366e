/*
 * Holds a shared session repository and clears it once its session has expired.
 * clearExpiredSession fetches the singleton instance if none was set, and swallows any exception.
 */
package session

import wu.SharedSessionRepository

object SessionManager {

	private lateinit var sharedSessionRepository: SharedSessionRepository

	fun getSharedSessionRepository(): SharedSessionRepository {
		return sharedSessionRepository
	}

	fun setSharedSessionRepository(repository: SharedSessionRepository) {
		this.sharedSessionRepository = repository
	}

	@JvmStatic
	fun clearExpiredSession() {
		try {
			if (!::sharedSessionRepository.isInitialized) {
				setSharedSessionRepository(SharedSessionRepository.getInstance())
			}
			if(getSharedSessionRepository().isSessionExpired()){
				getSharedSessionRepository().clear()
			}
		} catch (e: Exception) {
			// Failures are ignored.
		}
	}

}
