/*
 * Base of the typed request builders: S is the builder's own type, T the resource type it
 * transcodes to.
 */
package app.image.request;

public abstract class DefinitionFactory<S extends DefinitionFactory<S, T>, T> {
}
