<#-- The driver's code: an init function for each initializer, then the ISR where the interrupt is on. -->
<#function hex value><#local digits = "0123456789ABCDEF"><#return "0x" + digits[(value / 16)?floor] + digits[value % 16]></#function>
/**
 * ${moduleName} driver
 */

#include <xc.h>
#include "${moduleName?lower_case}.h"
<#list model.initializers as initializer>

<#if initializer.comment?has_content>
/* ${initializer.comment} */
</#if>
void ${moduleName}_${initializer.name}(void)
{
<#list initializer.registers as register>
    ${register.name} = ${hex(register.value)};
</#list>
<#if initializer.getAdditionalSettingOption("NEN")! == "enabled">
    // enable the NCO last, once its registers are set
    ${moduleName}CONbits.N${model.instanceNumber}EN = 1;
</#if>
}
</#list>
<#if model.useInterrupt>

void ${moduleName}_ISR(void)
{
    // clear the ${moduleName} interrupt flag
    ${moduleName}IF = 0;
}
</#if>
