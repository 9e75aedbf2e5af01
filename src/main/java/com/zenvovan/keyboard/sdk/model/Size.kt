/*
 * Mutable width and height pair that compares by value. equals delegates to isEqualToSize, so both
 * ways of comparing agree.
 */
package com.zenvovan.keyboard.sdk.model

class Size(var width: Int, var height: Int) {

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }

        if (other !is Size) {
            return false
        }

        return this.isEqualToSize(other)
    }

    /**
     * Compares only the two fields, never the object identity.
     */
    fun isEqualToSize(target: Size): Boolean {
        return isEqualToSize(target.width, target.height)
    }

    override fun toString(): String {
        return "com.zenvovan.keyboard.sdk.model.Size(width=$width, height=$height)"
    }

    fun isEqualToSize(width: Int, height: Int): Boolean {
        return this.width == width && this.height == height
    }
}
