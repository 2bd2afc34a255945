// Stand-in for MaterialStyledDialogs (com.github.javiersantos.materialstyleddialogs): not served by
// Maven Central. The header styles of MaterialStyledDialog.Builder.setStyle.
package com.github.javiersantos.materialstyleddialogs.enums;

public enum Style {
    HEADER_WITH_ICON
}
