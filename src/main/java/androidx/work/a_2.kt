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
import androidx.core.util.Consumer
import androidx.work.impl.DefaultRunnableScheduler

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
    val e: WorkerFactory
    @JvmField
    val f: InputMergerFactory
    @JvmField
    val g: RunnableScheduler
    @JvmField
    val h: Consumer<Throwable>?
    @JvmField
    val i: Consumer<Throwable>?
    @JvmField
    val j: Consumer<WorkerExceptionInfo>?
    @JvmField
    val k: Consumer<WorkerExceptionInfo>?
    @JvmField
    val m: Int
    @JvmField
    val n: Int
    @JvmField
    val o: Int
    @JvmField
    val p: Int
    @JvmField
    val d: Clock
    @JvmField
    val l: String?
    @JvmField
    val q: Int
    @JvmField
    val s: Boolean
    @JvmField
    val t: Tracer

    init {
        // Unset executors and contexts fall back to the library defaults
        val executor = builder.e() ?: builder.q()?.asExecutor()
        ?: createDefaultExecutor(false)
        a = executor

        // This step reads the already resolved a, so it must stay after the executor step;
        // a.asCoroutineDispatcher() is used only when the builder had an executor but no context.
        b = builder.q() ?: if (builder.e() != null) {
            a.asCoroutineDispatcher()
        } else {
            Dispatchers.Default
        }

        // True exactly when c came from the fallback createDefaultExecutor(true) rather than from the builder.
        r = builder.o() == null
        c = builder.o() ?: createDefaultExecutor(true)

        d = builder.b() ?: SystemClock()
        e = builder.s() ?: DefaultWorkerFactory
        f = builder.g() ?: NoOpInputMergerFactory
        g = builder.m() ?: DefaultRunnableScheduler()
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
        t = builder.p() ?: createDefaultTracer()
    }

    /**
     * Plain getters over the resolved fields; the a_3 copy constructor relies on them to rebuild a
     * builder.
     */
    fun a(): Clock = d

    fun b(): Int = p

    fun c(): String? = l

    fun d(): Executor = a

    fun e(): Consumer<Throwable>? = h

    fun f(): InputMergerFactory = f

    fun g(): Int = o

    fun h(): Int = q

    fun i(): Int = n

    fun j(): Int = m

    fun k(): RunnableScheduler = g

    fun l(): Consumer<Throwable>? = i

    fun m(): Executor = c

    fun n(): Tracer = t

    fun o(): CoroutineContext = b

    fun p(): Consumer<WorkerExceptionInfo>? = k

    fun q(): WorkerFactory = e

    fun r(): Consumer<WorkerExceptionInfo>? = j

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
        var c: WorkerFactory? = null
        @JvmField
        var g: RunnableScheduler? = null
        @JvmField
        var h: Consumer<Throwable>? = null
        @JvmField
        var i: Consumer<Throwable>? = null
        @JvmField
        var j: Consumer<WorkerExceptionInfo>? = null
        @JvmField
        var k: Consumer<WorkerExceptionInfo>? = null
        @JvmField
        var d: InputMergerFactory? = null

        @JvmField
        var l: String? = null

        @JvmField
        var s: Tracer? = null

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
        var f: Clock? = null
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

        fun b(): Clock? = f

        fun c(): Int = q

        /**
         * Gets the current process name.
         * @return the process name
         */
        fun d(): String? = l

        fun e(): Executor? = a

        fun f(): Consumer<Throwable>? = h

        fun g(): InputMergerFactory? = d

        fun h(): Int = m

        fun i(): Boolean = r

        fun j(): Int = o

        fun k(): Int = p

        fun l(): Int = n

        fun m(): RunnableScheduler? = g

        fun n(): Consumer<Throwable>? = i

        fun o(): Executor? = e

        fun p(): Tracer? = s

        fun q(): CoroutineContext? = b

        fun r(): Consumer<WorkerExceptionInfo>? = k

        fun s(): WorkerFactory? = c

        fun t(): Consumer<WorkerExceptionInfo>? = j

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
