/*
 * Holds a country code paired with a language code, preserved by @Keep.
 */
package kr.pelvara.common.country

import androidx.annotation.Keep

@Keep
data class CountryDto(val countryCode: String,
                      val languageCode: String)
