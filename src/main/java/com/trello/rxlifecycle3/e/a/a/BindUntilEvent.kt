/*
 * Adds bindUntilEvent to RxJava Observable, Single and Completable. Each call builds a fresh
 * lifecycle provider from the given LifecycleOwner and composes the stream with that provider's
 * bindUntilEvent transformer, so the stream is cut off once the owner emits the given
 * Lifecycle.Event.
 */
@file:JvmName("a_2")

package com.trello.rxlifecycle3.e.a.a

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

fun <T> Observable<T>.bindUntilEvent(owner: LifecycleOwner, event: Lifecycle.Event) = this.compose<T>(AndroidLifecycle.createLifecycleProvider(owner).bindUntilEvent(event))

fun <T> Single<T>.bindUntilEvent(owner: LifecycleOwner, event: Lifecycle.Event) = this.compose<T>(AndroidLifecycle.createLifecycleProvider(owner).bindUntilEvent(event))

fun Completable.bindUntilEvent(owner: LifecycleOwner, event: Lifecycle.Event) = this.compose(AndroidLifecycle.createLifecycleProvider(owner).bindUntilEvent<Completable>(event))
