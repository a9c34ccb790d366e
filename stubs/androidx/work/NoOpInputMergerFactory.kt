// Stand-in for androidx.work's NoOpInputMergerFactory (AAR, not on the class path).
package androidx.work

object NoOpInputMergerFactory : InputMergerFactory()
