package appcontext

/**
 * Another name for app.core.AppContext, the application context holder.
 */
typealias AppContext = app.core.AppContext
