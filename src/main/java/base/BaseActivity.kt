package base

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity

/**
 * Base of the app's screens: an AppCompat activity whose Rx streams can be bound to its lifecycle.
 */
open class BaseActivity : RxAppCompatActivity()
