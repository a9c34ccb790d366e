package app.koin.definition

// @formatter:off
@Suppress("unused")
enum class InstanceKind { Singleton, Factory, Scoped }
