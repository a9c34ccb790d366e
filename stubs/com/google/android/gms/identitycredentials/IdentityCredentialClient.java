// Stand-in for Google Play services' identitycredentials.IdentityCredentialClient (AAR, not on the class path).
package com.google.android.gms.identitycredentials;

import com.google.android.gms.tasks.Task;

public interface IdentityCredentialClient {
    Task<PendingGetCredentialHandle> getCredential(GetCredentialRequest request);
}
