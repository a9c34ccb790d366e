/*
 * Describes an engine to the payloads built on it: its version, which the payload base writes.
 */
package engine;

import startup.VersionProvider;

public interface EngineDescriptor extends VersionProvider {
}
