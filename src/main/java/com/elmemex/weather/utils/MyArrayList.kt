/*
 * Keeps an ArrayList that calls dataChange on each registered DataChangeListent whenever one of
 * its overridden add or remove methods is invoked. Callers register listeners by adding them to
 * changeListent. Listeners run before the list changes, so they see the old contents, and they run
 * even when the call changes nothing, such as removing an absent element.
 */
package com.elmemex.weather.utils

import java.util.function.Predicate

//用来监听数据变化
class MyArrayList<E>:java.util.ArrayList<E>() {
    /**
     * Being a set, it calls a listener added twice only once per change.
     */
    val changeListent: HashSet<DataChangeListent> by lazy { HashSet<DataChangeListent>() }

    override fun add(element: E): Boolean {
        changeListent.forEach { it.dataChange() }
        return super.add(element)
    }
    override fun add(index: Int, element: E) {
        changeListent.forEach { it.dataChange() }
        super.add(index, element)
    }
    override fun addAll(elements: Collection<E>): Boolean {
        changeListent.forEach { it.dataChange() }
        return super.addAll(elements)
    }
    override fun addAll(index: Int, elements: Collection<E>): Boolean {
        changeListent.forEach { it.dataChange() }
        return super.addAll(index,elements)
    }
    override fun remove(element: E): Boolean {
        changeListent.forEach { it.dataChange() }
        return super.remove(element)
    }
    override fun removeAt(index: Int): E {
        changeListent.forEach { it.dataChange() }
        return super.removeAt(index)
    }
    override fun removeIf(filter: Predicate<in E>): Boolean {
        changeListent.forEach { it.dataChange() }
        return super.removeIf(filter)
    }
    override fun removeRange(fromIndex: Int, toIndex: Int) {
        changeListent.forEach { it.dataChange() }
        super.removeRange(fromIndex, toIndex)
    }
    override fun removeAll(elements: Collection<E>): Boolean {
        changeListent.forEach { it.dataChange() }
        return super.removeAll(elements)
    }

    interface DataChangeListent{
        fun dataChange(){}
    }
}
