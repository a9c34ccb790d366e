package app.error

/** An error type that can be thrown */
sealed class AppError : Throwable() {
    /**
     * An error carrying only a message.
     */
    data class Four0Nine(val errorMessage: String) : AppError()

    /**
     * An error carrying a message and a code.
     */
    data class Other(val errorMessage: String, val code: Int) : AppError()
}
