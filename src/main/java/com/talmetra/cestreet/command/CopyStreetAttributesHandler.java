/*
 * Adapts the generic copy-attributes handler to street attributes. It is enabled when the
 * clipboard holds at least one mutable street attribute row. It wraps the provider in a
 * single-list StreetAttributesProvider and reads the transfer type from a command parameter.
 */
package com.talmetra.cestreet.command;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.talmetra.ceui.commands.attributes.AbstractCopyAttributesHandler;
import com.talmetra.ceui.commands.attributes.AttributesTransfer;

import org.eclipse.core.commands.ExecutionEvent;

public class CopyStreetAttributesHandler extends AbstractCopyAttributesHandler<IAttributeSourceProvider> {
  private static final String TYPE_PARAMETER_ID = "com.talmetra.cestreet.commands.copyStreetAttributes.type";

  @Override
  protected boolean isEnabled(IAttributeSourceProvider clipboard, Object target) {
    // enable if the clipboard contains mutable street attributes

    for (IAttributeSourceRow attr : StreetAttributes.getAttributeRows(clipboard))
      if (attr.isMutable())
        return true;

    return false;
  }

  @Override
  protected AttributesTransfer.IAttributesProvider<?> createAttributesProvider(IAttributeSourceProvider provider, ExecutionEvent event) {
    return new StreetAttributesProvider(provider);
  }

  @Override
  protected AttributesTransfer.Type getType(ExecutionEvent event) {
    // The parameter value must exactly match the name of an AttributesTransfer.Type constant, or
    // valueOf throws IllegalArgumentException.
    return AttributesTransfer.Type.valueOf(event.getParameters().get(TYPE_PARAMETER_ID).toString());
  }

  static class StreetAttributesProvider implements AttributesTransfer.IAttributesProvider<StreetAttributes> {
    private IAttributeSourceProvider provider;

    public StreetAttributesProvider(IAttributeSourceProvider provider) {
      this.provider = provider;
    }

    @Override
    public int getNumAttributeLists() {
      // There is always exactly one list, so createAttributes ignores its index and wraps the same
      // provider each time.
      return 1;
    }

    @Override
    public StreetAttributes createAttributes(int i) {
      return new StreetAttributes(provider);
    }
  }
}
