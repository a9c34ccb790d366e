package app.phone

/** The source a [PhoneNumberBase] was found from */
enum class NumberSource {
    /**
     * This phone number came from local storage.
     */
    SOURCE_LOCAL,

    /**
     * This phone number came from the cloud.
     */
    SOURCE_CLOUD
}
