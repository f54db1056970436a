/*
 * Class with no fields or methods; its instances carry no state.
 */
package com.bravevel.video.model

class Transaction()
