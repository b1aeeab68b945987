/*
 * Lets a coroutine wait on a Task and picks one value out of a set. awaitTask answers at once when
 * task.o() is true and otherwise suspends until a completion listener resumes it. selectValue
 * either ranks primary over secondary, or removes current before reducing the set.
 */
@file:JvmName("e_2")

package android.support.v4.media.session

import com.google.android.gms.tasks.Task
import executors.ImmediateExecutor
import java.util.concurrent.CancellationException
import kotlin.collections.CollectionsKt
import kotlin.collections.X_2
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> awaitTask(task: Task<T>): T {
  if (task.o()) {
    // The k() result is checked before n(), so a task that has both yields its exception rather
    // than a cancellation.
    task.k()?.let { throw it }
    if (task.n()) {
      throw CancellationException("Task $task was cancelled normally.")
    }
    @Suppress("UNCHECKED_CAST")
    return task.l() as T
  }

  return suspendCancellableCoroutine<T> { cont ->
    task.b(ImmediateExecutor.INSTANCE) { completedTask ->
      val exception = completedTask.k()
      if (exception != null) {
        cont.resumeWithException(exception)
      } else if (completedTask.n()) {
        cont.cancel()
      } else {
        @Suppress("UNCHECKED_CAST")
        cont.resume(completedTask.l() as T)
      }
    }
  }
}

/**
 * With [usePreferred] set, picks [primary] or else [secondary] from [values] unless [current] is given;
 * yields null when the pick is [primary] and [current] is [secondary]. Otherwise drops [current]
 * from [values] and reduces the rest to a single value.
 */
fun selectValue(values: Set<Any?>, primary: Any?, secondary: Any?, current: Any?, usePreferred: Boolean): Any? {
  if (usePreferred) {
    val present = if (values.contains(primary)) {
      primary
    } else if (values.contains(secondary)) {
      secondary
    } else {
      null
    }
    // Example: with values {A, B}, primary A and secondary B, a current of B gives null, a null
    // current gives A, and a current of C gives C even though C is not in the set.
    return if (present == primary && current == secondary) {
      null
    } else if (current == null) {
      present
    } else {
      current
    }
  }
  var remaining: Set<Any?> = values
  if (current != null) {
    val reduced = CollectionsKt.a0(X_2.d(values, current))
    // When a0 yields null, R is applied to the unfiltered set instead.
    if (reduced != null) {
      remaining = reduced
    }
  }
  return CollectionsKt.R(remaining)
}
