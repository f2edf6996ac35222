/*
 * The DAO contract for widgets, adding nothing to DAO.
 */
package jetbrains.jetpass.dao.api.widget

import jetbrains.jetpass.api.widget.Widget
import jetbrains.jetpass.dao.api.DAO

interface WidgetDAO : DAO<Widget>
