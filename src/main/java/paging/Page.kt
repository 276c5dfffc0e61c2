package paging

/**
 * One page of a list loaded piece by piece. last is true on the final page; hasNext is its
 * opposite.
 */
class Page<T>(
        val items: List<T>,
        val last: Boolean,
        val hasNext: Boolean
)
