// Stand-in: select.recycler.adapter.base.SelectableAdapter is the same adapter as base.common.adapter.select.SelectableAdapter.
package select.recycler.adapter.base

typealias SelectableAdapter<T, VH> = base.common.adapter.select.SelectableAdapter<T, VH>
