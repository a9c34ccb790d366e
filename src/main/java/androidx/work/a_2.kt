/*
 * Holds an immutable set of settings built from the mutable builder a_3. a_3 collects optional
 * values, and a_2's init reads each one once and replaces nulls with fallbacks. The getters then
 * expose the result. The a_3 copy constructor reads those getters back, so a configuration can be
 * turned into a builder, changed and rebuilt. Executor a must be resolved before context b,
 * because b may be derived from it.
 */
package androidx.work

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import t6.f_2
import t6.i0_2
import t6.j0_2
import t6.k0_2
import t6.m_2
import t6.r0_2
import t6.s0_2
import t6.x_2
import app.work.e_2

class a_2(builder: a_3) {

    @JvmField
    val b: CoroutineContext
    @JvmField
    val c: Executor
    @JvmField
    val a: Executor
    @JvmField
    val r: Boolean
    @JvmField
    val e: s0_2
    @JvmField
    val f: m_2
    @JvmField
    val g: i0_2
    @JvmField
    val h: z2.a_2<Throwable>?
    @JvmField
    val i: z2.a_2<Throwable>?
    @JvmField
    val j: z2.a_2<r0_2>?
    @JvmField
    val k: z2.a_2<r0_2>?
    @JvmField
    val m: Int
    @JvmField
    val n: Int
    @JvmField
    val o: Int
    @JvmField
    val p: Int
    @JvmField
    val d: t6.b_2
    @JvmField
    val l: String?
    @JvmField
    val q: Int
    @JvmField
    val s: Boolean
    @JvmField
    val t: k0_2

    init {
        // Unset executors and contexts fall back to the library defaults
        val executor = builder.e() ?: builder.q()?.let { t6.c_2.a(it) }
        ?: t6.c_2.b(false)
        a = executor

        // This step reads the already resolved a, so it must stay after the executor step;
        // a.asCoroutineDispatcher() is used only when the builder had an executor but no context.
        b = builder.q() ?: if (builder.e() != null) {
            a.asCoroutineDispatcher()
        } else {
            Dispatchers.Default
        }

        // True exactly when c came from the fallback t6.c_2.b(true) rather than from the builder.
        r = builder.o() == null
        c = builder.o() ?: t6.c_2.b(true)

        d = builder.b() ?: j0_2()
        e = builder.s() ?: f_2.a
        f = builder.g() ?: x_2.a
        g = builder.m() ?: e_2()
        // With an untouched builder these are m = 4, n = 0 and o = Int.MAX_VALUE.
        m = builder.h()
        n = builder.l()
        o = builder.j()
        // Letters cross here: q takes builder field p (default 20), and p, below, takes builder
        // field q (default 8). The copy constructor crosses them back, so a round trip keeps both
        // values in place.
        q = builder.k()
        h = builder.f()
        i = builder.n()
        j = builder.t()
        k = builder.r()
        l = builder.d()
        p = builder.c()
        s = builder.i()
        t = builder.p() ?: t6.c_2.c()
    }

    /**
     * Plain getters over the resolved fields; the a_3 copy constructor relies on them to rebuild a
     * builder.
     */
    fun a(): t6.b_2 = d

    fun b(): Int = p

    fun c(): String? = l

    fun d(): Executor = a

    fun e(): z2.a_2<Throwable>? = h

    fun f(): m_2 = f

    fun g(): Int = o

    fun h(): Int = q

    fun i(): Int = n

    fun j(): Int = m

    fun k(): i0_2 = g

    fun l(): z2.a_2<Throwable>? = i

    fun m(): Executor = c

    fun n(): k0_2 = t

    fun o(): CoroutineContext = b

    fun p(): z2.a_2<r0_2>? = k

    fun q(): s0_2 = e

    fun r(): z2.a_2<r0_2>? = j

    fun s(): Boolean = s

    interface c_2 {
        fun a(): a_2
    }

    /**
     * Every reference field starts null, meaning the matching fallback is chosen in a_2's init
     * when a() is called.
     */
    class a_3 {
        @JvmField
        var b: CoroutineContext? = null
        @JvmField
        var a: Executor? = null
        @JvmField
        var e: Executor? = null
        @JvmField
        var c: s0_2? = null
        @JvmField
        var g: i0_2? = null
        @JvmField
        var h: z2.a_2<Throwable>? = null
        @JvmField
        var i: z2.a_2<Throwable>? = null
        @JvmField
        var j: z2.a_2<r0_2>? = null
        @JvmField
        var k: z2.a_2<r0_2>? = null
        @JvmField
        var d: m_2? = null

        @JvmField
        var l: String? = null

        @JvmField
        var s: k0_2? = null

        @JvmField
        var m: Int = 4
        @JvmField
        var n: Int = 0
        @JvmField
        var o: Int = Int.MAX_VALUE
        @JvmField
        var p: Int = 20
        @JvmField
        var q: Int = 8
        @JvmField
        var f: t6.b_2? = null
        @JvmField
        var r: Boolean = true

        constructor()
        /**
         * Copies resolved values, so fields that were null come back as their fallback objects.
         * Because e is never null afterwards, r is false on rebuild. b is not copied, so the
         * rebuilt context becomes asCoroutineDispatcher of the copied executor.
         */
        constructor(configuration: a_2) {
            a = configuration.d()
            c = configuration.q()
            d = configuration.f()
            e = configuration.m()
            f = configuration.a()
            m = configuration.j()
            n = configuration.i()
            o = configuration.g()
            p = configuration.h()
            g = configuration.k()
            h = configuration.e()
            i = configuration.l()
            j = configuration.r()
            k = configuration.p()
            l = configuration.c()
            q = configuration.b()
            r = configuration.s()
            s = configuration.n()
        }

        /**
         * Builder fields are read once in a_2's init, so later changes to this builder leave the
         * returned configuration as it was.
         */
        fun a(): a_2 {
            return a_2(this)
        }

        fun b(): t6.b_2? = f

        fun c(): Int = q

        /**
         * Gets the current process name.
         * @return the process name
         */
        fun d(): String? = l

        fun e(): Executor? = a

        fun f(): z2.a_2<Throwable>? = h

        fun g(): m_2? = d

        fun h(): Int = m

        fun i(): Boolean = r

        fun j(): Int = o

        fun k(): Int = p

        fun l(): Int = n

        fun m(): i0_2? = g

        fun n(): z2.a_2<Throwable>? = i

        fun o(): Executor? = e

        fun p(): k0_2? = s

        fun q(): CoroutineContext? = b

        fun r(): z2.a_2<r0_2>? = k

        fun s(): s0_2? = c

        fun t(): z2.a_2<r0_2>? = j

        /**
         * Sets the current process name.
         * @param processName the current process name
         * @return this builder instance
         */
        fun u(processName: String): a_3 {
            // Every other field has no setter and is assigned directly through its public field.
            this.l = processName
            return this
        }
    }

    companion object b_2
}
