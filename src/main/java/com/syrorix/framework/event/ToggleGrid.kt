/*
 * Requests that a grid overlay be shown, hidden or toggled, defaulting to toggle, with an optional
 * grid line setting.
 */
package com.syrorix.framework.event

import com.syrorix.framework.config.CompanyConfig

class ToggleGrid {var status: Status = Status.TOGGLE
    var grid: CompanyConfig.GridLine? = null

    /**
     * ステータスの列挙型
     */
    enum class Status {
        /** 表示状態にする  */
        SHOW,
        /** 非表示状態にする  */
        HIDE,
        /** 表示状態なら非表示に、非表示なら表示にする  */
        TOGGLE
    }

}
