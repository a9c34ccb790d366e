/*
 * A generic builder type whose equals adds a type check to the parent's equals, while hashCode
 * delegates to the parent so that equal objects keep equal hashes.
 */
package app.image.request;

/**
 * @param <TranscodeType> The resource type.
 */
@SuppressWarnings("unused")
public final class TranscodeRequestBuilder<TranscodeType> extends DefinitionFactory<TranscodeRequestBuilder<TranscodeType>, TranscodeType> {

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object obj) {
        return obj instanceof TranscodeRequestBuilder && super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
