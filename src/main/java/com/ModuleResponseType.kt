/*
 * Tags a ModuleData entry as either a section heading or a module.
 */
package com

enum class ModuleResponseType {
    SECTION,
    MODULE
}
