/*
 * Collects a state per Feature; a feature never set counts as disabled. setFeatureState returns the
 * builder, so calls chain.
 */
package app.consent

class FeatureStateBuilder {
    private val states: MutableMap<Feature, FeatureState> = LinkedHashMap()

    fun setFeatureState(feature: Feature, featureState: FeatureState): FeatureStateBuilder {
        states[feature] = featureState
        return this
    }

    fun isEnabled(feature: Feature): Boolean = states[feature] == FeatureState.ENABLED

    /**
     * Copies this builder's states over [other]'s, so features this builder does not name keep
     * the state they had.
     */
    fun mergeInto(other: FeatureStateBuilder): FeatureStateBuilder {
        other.states.putAll(states)
        return other
    }
}
