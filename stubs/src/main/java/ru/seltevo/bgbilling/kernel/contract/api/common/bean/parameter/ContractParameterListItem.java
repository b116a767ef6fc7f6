/* Stand-in for the billing kernel's ContractParameterListItem (not served by any registry): one item of a list parameter. */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import ru.seltevo.common.model.IdTitle;

public class ContractParameterListItem extends IdTitle {

   public ContractParameterListItem(int id, String title) {
      super(id, title);
   }
}
