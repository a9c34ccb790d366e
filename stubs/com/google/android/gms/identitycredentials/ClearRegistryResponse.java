// Stand-in for Google Play services' identitycredentials.ClearRegistryResponse (AAR, not on the class path): named as a
// type only by the code.
package com.google.android.gms.identitycredentials;

public final class ClearRegistryResponse {
}
