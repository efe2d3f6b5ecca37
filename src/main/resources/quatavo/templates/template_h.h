<#-- The driver's header: the functions that the code template writes. -->
/**
 * ${moduleName} driver
 */

#ifndef ${moduleName}_H
#define ${moduleName}_H
<#list model.initializers as initializer>

void ${moduleName}_${initializer.name}(void);
</#list>
<#if model.useInterrupt>

void ${moduleName}_ISR(void);
</#if>

#endif
