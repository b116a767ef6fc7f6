/*
 * Declares a JAX-WS SOAP service contract for a registration dialog: three lookups, by street and
 * city text, by a numeric street id and by a filter string, each returning Result<IdTitle>, plus a
 * registration call that takes a string parameter map and up to seven file attachments and returns
 * Result<String>.
 */
package ru.almera.custom.dialog.registration;

import javax.activation.DataHandler;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Holder;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Result;

@WebService
@XmlSeeAlso({ru.seltevo.common.model.IdTitle.class})
public interface RegistrationDialogService {

    public Result<IdTitle> getAddresStreet(String street, String city);

    // The id is a primitive int, so callers cannot send null.
    public Result<IdTitle> fillListByHouses(int streetId);

    // The filter is a single free-text string, and the interface leaves its matching rules to the
    // implementation.
    public Result<IdTitle> findContract(String filter);

    // Each file comes as its name, file and byte size, in seven fixed slots. JAX-WS
    // treats Holder parameters as in/out.
    public Result<String> registrationContract(MapHolder<String, String> parameters,
        String fileName1, Holder<DataHandler> file1,
        Long size1,
        String fileName2, Holder<DataHandler> file2,
        Long size2,
        String fileName3, Holder<DataHandler> file3,
        Long size3,
        String fileName4, Holder<DataHandler> file4,
        Long size4,
        String fileName5, Holder<DataHandler> file5,
        Long size5,
        String fileName6, Holder<DataHandler> file6,
        Long size6,
        String fileName7, Holder<DataHandler> file7,
        Long size7);
}
