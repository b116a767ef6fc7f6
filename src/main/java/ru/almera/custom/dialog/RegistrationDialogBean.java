/*
 * Runs a multi-step, view-scoped JSF dialog that registers a new subscriber contract through
 * RegistrationDialogService. findContract looks up a contract by its title and sets step to 0, 1
 * or 2 from the result, and toLoadFoto moves the dialog to step 3. registration gathers every form
 * field, the chosen street and house ids and the extra objects map into one string map, re-encodes
 * the uploaded photos and sends it all in one service call, then keeps the returned contract id
 * and text. Street and house inputs form two parallel autocompletes, one for the registration
 * address and one for the connection address, and both share the same private helpers: a street
 * search fills a title-to-IdTitle map from the server, picking a street loads that street's
 * houses, and the house search filters those houses locally. Each validator reports through
 * addValidationMsg, which marks the input invalid and attaches a FacesMessage to it.
 */
package ru.almera.custom.dialog;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.inject.Named;
import javax.xml.ws.Holder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractCardService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Result;
import ru.seltevo.almera.kernel.common.AbstractBean;
import ru.seltevo.almera.kernel.common.inject.BGInject;
import ru.seltevo.almera.kernel.common.inject.BGInjection;
import ru.almera.custom.dialog.registration.RegistrationDialogService;

/**
 * Диалог регистрации нового абонента
 */
@Named
@ViewScoped
@BGInjection
public class RegistrationDialogBean extends AbstractBean implements Serializable {

   /**
    * Used with find(), so a single Cyrillic letter anywhere in the value is enough for
    * validateEmail to reject it.
    */
   private static final Pattern patternRus = Pattern.compile("[а-яёА-ЯЁ]");
   /**
    * Used with find() in validateFIO, so one Latin letter anywhere in a name rejects it, while
    * digits and punctuation pass.
    */
   private static final Pattern patternLat = Pattern.compile("[A-Za-z]");
   private static final Logger logger = LoggerFactory.getLogger(RegistrationDialogBean.class);

   @BGInject(module = false)
   private RegistrationDialogService registrationService;
   
   @BGInject(module = false)
   private ContractCardService contractCardService;
   
   @BGInject(module = false)
   private ContractParameterService contractParameterService;

   /**
    * Wizard step shown by the view: 0 after a failed lookup, 1 when findContract received a tariff
    * list, 2 when it received a tariff-error flag instead, 3 after toLoadFoto.
    */
   int step = 0;
   /**
    * Holds the service's error text from the last failed findContract; a later successful lookup
    * does not reset it.
    */
   String findError = "";
   List<IdTitle> tariffList;

   String contractTitle = "";
   String contractType = "";
   /**
    * Defaults to the day the view bean is created, formatted dd.MM.yyyy, and is sent unchanged as
    * "contractDate".
    */
   String contractDate = TimeUtils.format(new Date(), "dd.MM.yyyy");

   String name = "";
   String lastName = "";
   String middleName = "";
   String birthDate = "";
   String email = "";
   String phone = "";

   /**
    * Sent to the service as its decimal string, so the default goes out as "1".
    */
   int documentType = 1;
   String docSer = "";
   String docNum = "";
   String docSubject = "";
   String docDate = "";
   String addressOfReg = "";
   String addressOfAccount = "";
   String comment = "";
   String macAddress = "";

   String manager = "";

   /**
    * Backs the passport checkbox; validateSer and validateNum do not read this field but ask the
    * component "notificationReadForm:checkPassport" for its value.
    */
   boolean checkPassport = true;

   /**
    * Both ids go out as decimal strings, so an unset id is sent as "0".
    */
   int tariffId;
   int tvId;
   boolean tariffError = false;

   /**
    * Length of the four parallel photo arrays. registration passes exactly seven slots by index
    * and the getters and setters cover slots 0 to 6, so a different size needs matching changes
    * there.
    */
   int PhotoSize = 7;
   /**
    * Slot i is set by setPhotoDocument(i+1) and stays null when nothing was uploaded for it.
    */
   javax.servlet.http.Part photoDocument[] = new javax.servlet.http.Part[PhotoSize];
   /**
    * This array and the two below are filled by readPhoto and passed slot by slot to the service;
    * a slot with no usable photo keeps null in the holder and size arrays.
    */
   Holder<DataHandler> photoDocumentHolder[] = new Holder[PhotoSize];
   String photoDocumentFileName[] = new String[PhotoSize];
   Long photoDocumentSize[] = new Long[PhotoSize];
   
   private String resultText = null;
   
   /**
    * Contract id, -1 until a lookup. findContract sets it from the lookup result, registration
    * then replaces it with the id the service returns, and exportContractCard exports the card for
    * whatever id it holds at that moment.
    */
   private int cid = -1;
   
   /**
    * Called by the base class setup; populate currently only logs, so init has no other effect.
    */
   protected void init() throws BGException {
      logger.info( "init" );
      populate();
   }
   
   public void populate() {
      logger.info( "populate" );
   }

   /**
    * The lookup result must carry "cid" as an Integer and, when cid is not negative, "fc" as a
    * Byte. For example, cid 15 with fc 0 takes the tariff list and goes to step 1, while cid 15
    * with any other fc reads "tariffError" and goes to step 2.
    */
   public void findContract() throws BGException, IOException {
      logger.info( "findContract" );
      Result<IdTitle> res = registrationService.findContract(contractTitle);
      cid = (Integer) res.getAttribute("cid");
      // A negative cid means the lookup failed; the dialog returns to step 0 with the service's
      // message and skips populate.
      if(cid < 0) {
         findError = (String) res.getAttribute("errorMsg");
         step = 0;
         return;
      } else {
         byte fc = (Byte) res.getAttribute("fc");
         // Only a zero fc chooses the tariff list; every other value takes the tariff-error
         // branch.
         if(fc == 0) {
            tariffList = res.getList();
            step = 1;
         } else {
            tariffError = (Boolean) res.getAttribute("tariffError");
            step = 2;
         }
      }
      populate();
   }

   public void toLoadFoto() {
      step = 3;
      populate();
   }
   
   /**
    * Builds one flat map of string values from the bean state, re-encodes the uploaded photos, and
    * calls the service once with the map and seven photo slots. The returned "cid" and
    * "contractText" replace cid and resultText, which the view and exportContractCard then use.
    */
   public void registration() throws BGException, IOException {
      // параметры
      System.out.println("name=>"+name);
      System.out.println("lastName=>"+lastName);
      Map<String,String> param = new HashMap<>();
      param.put("contractTitle", contractTitle);
      param.put("contractDate", contractDate);
      param.put("birthDate", birthDate);
      param.put("name", name);
      param.put("lastName", lastName);
      param.put("middleName", middleName);
      param.put("email", email);
      param.put("phone", phone);
      param.put("documentType", String.valueOf(documentType));
      param.put("docSer", docSer);
      param.put("docNum", docNum);
      param.put("docSubject", docSubject);
      param.put("docDate", docDate);
      param.put("addressOfReg", addressOfReg);
      param.put("addressOfAccount", addressOfAccount);
      param.put("comment", comment);
      param.put("macAddress", macAddress);
      param.put("tariffId", String.valueOf(tariffId));
      param.put("tvId", String.valueOf(tvId));
      // The agent id comes from getContractId, inherited from AbstractBean, and not from the cid
      // found by findContract.
      param.put("agentId", String.valueOf(getContractId()));
      param.put("manager", manager);
      // Each extra entry is added with a "param_" prefix, so key "5" with value "x" goes out as
      // "param_5" = "x"; the prefix keeps these keys apart from the fixed keys above.
      objects.forEach((k,v) -> param.put("param_"+k, v) );
      // адрес прописки
      IdTitle regStreet = regStreetsFromServer.get(searchRegStreetData);
      if(regStreet == null) {
         param.put("regStreetId", "");
      } else {
         param.put("regStreetId", String.valueOf(regStreet.getId()));
      }
      // House ids are resolved the same way, by the exact house text against the houses loaded for
      // the chosen street; a miss sends an empty string.
      IdTitle regHouse = regHouseFromServer.get(searchRegHouseData);
      if(regHouse == null) {
         param.put("regHouseId", "");
      } else {
         param.put("regHouseId", String.valueOf(regHouse.getId()));
      }
      param.put("regFlat", regFlat);
      param.put("regRoom", regRoom);
      // адрес подключения
      IdTitle conStreet = conStreetsFromServer.get(searchConStreetData);
      if(conStreet == null) {
         param.put("conStreetId", "");
      } else {
         param.put("conStreetId", String.valueOf(conStreet.getId()));
      }
      IdTitle conHouse = conHouseFromServer.get(searchConHouseData);
      if(conHouse == null) {
         param.put("conHouseId", "");
      } else {
         param.put("conHouseId", String.valueOf(conHouse.getId()));
      }
      param.put("conFlat", conFlat);
      param.put("conRoom", conRoom);
      // фотографии документов
      readPhoto();
      System.out.println("registrationContract...");
      // The argument groups follow slot order, so group k carries the name, holder and size of
      // photoDocument(k+1); empty slots pass nulls.
      Result<String> res = registrationService.registrationContract(
            new MapHolder<>(param)
            , photoDocumentFileName[0], photoDocumentHolder[0], photoDocumentSize[0]
            , photoDocumentFileName[1], photoDocumentHolder[1], photoDocumentSize[1]
            , photoDocumentFileName[2], photoDocumentHolder[2], photoDocumentSize[2]
            , photoDocumentFileName[3], photoDocumentHolder[3], photoDocumentSize[3]
            , photoDocumentFileName[4], photoDocumentHolder[4], photoDocumentSize[4]
            , photoDocumentFileName[5], photoDocumentHolder[5], photoDocumentSize[5]
            , photoDocumentFileName[6], photoDocumentHolder[6], photoDocumentSize[6]
            );
      System.out.println("registrationContract...Ok");
      // The service returns cid as a string; it is parsed with -1 as the fallback value, so a
      // missing or non-numeric id leaves cid at -1.
      cid = Utils.parseInt((String) res.getAttribute("cid"), -1);
      System.out.println("cid=>"+cid);
      resultText = (String) res.getAttribute("contractText");
      System.out.println("resultText=>"+resultText);
      populate();
   }
   
   
   /**
    * Fills the three parallel slot arrays from the uploaded parts, where slot i belongs to
    * photoDocument(i+1). Empty slots stay null. When compression yields nothing, the file name is
    * still set but holder and size stay null, and the user is told that the photo was not sent.
    */
   private void readPhoto() throws IOException {
      for(int i=0;i<photoDocument.length;i++) {
         if(photoDocument[i] != null) {
            photoDocumentFileName[i] = getSubmittedFileName(photoDocument[i]);
            JpegStruct res;
            // The upload stream is closed as soon as compressJpeg returns, which is possible
            // because the JPEG result is held in memory as a separate byte stream.
            try (InputStream in = photoDocument[i].getInputStream()) {
               res = compressJpeg( in );
            }
            // A size of -1 is what compressJpeg leaves after any read or encode failure.
            if(res.size > 0) {
               photoDocumentHolder[i] = createHolder(photoDocumentFileName[i], res.is);
               photoDocumentSize[i] = res.size;
            } else {
               // A null client id makes this a global message, not one tied to a single input.
               FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Фото \"" + photoDocumentFileName[i] + "\" не удалось обработать, оно не отправлено"));
            }
         }
      }
   }
   
   /**
    * Wraps a stream in a DataHandler for the service call. The data source gives the same stream
    * object on every getInputStream call, so its bytes are used up by the first reader; it reports
    * the fixed type application/octet-stream and has no output stream.
    */
   private Holder<DataHandler> createHolder(final String fileName, final InputStream is) {
      DataHandler dh = new DataHandler( new javax.activation.DataSource() {
         
         @Override
         public String getContentType() {
            return "application/octet-stream";
         }
         
         @Override
         public InputStream getInputStream() throws IOException {
            return is;
         }
         
         @Override
         public String getName() {
            return fileName;
         }
         
         @Override
         public OutputStream getOutputStream() throws IOException {
            return null;
         }
      });
      return new Holder<DataHandler>(dh);
   }
   
   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getLastName() {
      return lastName;
   }

   public void setLastName(String lastName) {
      this.lastName = lastName;
   }

   public String getMiddleName() {
      return middleName;
   }

   public void setMiddleName(String middleName) {
      this.middleName = middleName;
   }

   public String getEmail() {
      return email;
   }

   public void setEmail(String email) {
      this.email = email; 
   }

   public String getPhone() {
      return phone;
   }

   public void setPhone(String phone) {
      this.phone = phone;
   }

   /**
    * Rules are checked in order: empty, non-digit characters, fewer than 11 digits, first digit
    * not 7. For example "70000000000" passes, "80000000000" fails on the first digit,
    * "+70000000000" fails the digits check and "7000" fails on length.
    */
   public void validatePhone(FacesContext context, UIComponent comp, Object value) {
      System.out.println("phone validate method");
      String phoneVal = (String) value;
      String msg = null;
      if (Utils.isEmptyString(phoneVal)) {
         msg = "Не заполнено поле \"Телефон\"";
      } else {
         if(!phoneVal.matches("\\d+")) {
            msg = "В поле \"Телефон\" могут быть только цифры";
         } else if(phoneVal.length()<11){
            msg = "Телефон короче 11 цифр";
         } else if(phoneVal.charAt(0) != '7') {
            msg = "Телефон должен начинаться с 7";
         }
      }
      addValidationMsg(context, comp, msg);
   }
   /**
    * Empty or unparseable dd.MM.yyyy text fails. Only the year is compared with the current year,
    * so a later date within the current year still passes, while any date in a future year fails.
    */
   public void validateDocDate(FacesContext context, UIComponent comp, Object value) {
      System.out.println(" validate method");
      String date = (String) value;
      String msg = null;
      if (Utils.isEmptyString(date)) {
         msg = "Не заполнено поле \"Дата выдачи\"";
      } else {
         Calendar dt = TimeUtils.parseCalendar(date, "dd.MM.yyyy");
         Calendar dt2 = new GregorianCalendar();
         if(dt==null || dt.get(Calendar.YEAR) > dt2.get(Calendar.YEAR)) {
            msg = "Неверно заполнено поле \"Дата выдачи\"";
         }
      }
      addValidationMsg(context, comp, msg);
   }
   
   

   /**
    * Accepts 12 hex digits in either case with no separators, such as "00aabbccddee", or six pairs
    * of upper-case hex digits joined by ':' or '-', such as "00:AA:BB:CC:DD:EE". Lower-case pairs
    * with separators fail the second pattern.
    */
   public void validateMAC(FacesContext context, UIComponent comp, Object value) {
      String MAC = (String) value;
      String msg = null;
      if (Utils.isEmptyString(MAC)) {
         msg = "Не заполнено поле \"MAC\"";
      } else {
         // The empty branch means a match leaves msg null, so nothing is reported.
         if (MAC.matches("[ABCDEFabcdef0123456789]{12}") || MAC.matches("^([0-9A-F]{2}[:-]){5}([0-9A-F]{2})$")) {

         } else {
            msg = "Неверный формат поля \"MAC\"";
         }
      }
      addValidationMsg(context, comp, msg);
   }

   public int getDocumentType() {
      return documentType;
   }

   public void setDocumentType(int documentType) {
      this.documentType = documentType;
   }

   public String getDocSer() {
      return docSer;
   }

   public void setDocSer(String docSer) {
      this.docSer = docSer;
   }

   public String getDocNum() {
      return docNum;
   }

   public void setDocNum(String docNum) {
      this.docNum = docNum;
   }

   public String getDocSubject() {
      return docSubject;
   }

   public void setDocSubject(String docSubject) {
      this.docSubject = docSubject;
   }

   public String getDocDate() {
      return docDate;
   }

   public void setDocDate(String docDate) {
      this.docDate = docDate;
   }

   public String getAddressOfAccount() {
      return addressOfAccount;
   }

   public void setAddressOfAccount(String addressOfAccount) {
      this.addressOfAccount = addressOfAccount;
   }

   public String getComment() {
      return comment;
   }

   public void setComment(String comment) {
      this.comment = comment;
   }

   public String getMacAddress() {
      return macAddress;
   }

   public void setMacAddress(String macAddress) {
      this.macAddress = macAddress;
   }

   public String getResultText() {
      return resultText;
   }
   
   public void setResultText(String resultText) {
      this.resultText = resultText;
   }

   /**
    * Another name for contractTitle; reading or writing either property changes the same field.
    */
   public String getPatternId() {
      return contractTitle;
   }

   public void setPatternId(String patternId) {
      this.contractTitle = patternId;
   }

   public javax.servlet.http.Part getPhotoDocument1() {
      return photoDocument[0];
   }

   public void setPhotoDocument1(javax.servlet.http.Part photoDocument1) {
      this.photoDocument[0] = photoDocument1;
   }

   public javax.servlet.http.Part getPhotoDocument2() {
      return photoDocument[1];
   }

   public void setPhotoDocument2(javax.servlet.http.Part photoDocument2) {
      this.photoDocument[1] = photoDocument2;
   }

   /**
    * Asks the card service for the card of the current cid using the "card_contract.xsl" template,
    * then passes the returned data to writeToOutput under the name "card_contract.pdf".
    */
   public void exportContractCard() throws BGException {
      populate();
      Holder<DataHandler> holder = new Holder<DataHandler>();
      contractCardService.contractCardExport(cid, "card_contract.xsl", holder);
      writeToOutput(holder.value, "card_contract.pdf", false);
   }
   
   /**
    * Keeps one Async per parameter type id. computeIfAbsent creates it on the first request, so
    * later calls for the same id during this view reuse it and do not call the service again.
    */
   private Map<Integer, Async<List<ContractParameterListItem>>> contractParameterListItemListMap = new HashMap<>();
   public List<ContractParameterListItem> getContractParameterListItemList(int parameterTypeId) throws BGException {
      return contractParameterListItemListMap.computeIfAbsent(parameterTypeId,
         key-> Async.of(()->{
            // The fetched list is sorted by title, with both titles passed through Utils.maskNull
            // before comparing.
            List<ContractParameterListItem> result = Utils.maskNull(contractParameterService.contractParameterListItemList(parameterTypeId));
            Collections.sort(result,
              (a,b)-> Utils.maskNull(a.getTitle()).compareTo(Utils.maskNull(b.getTitle()))
            );
            return result;
         })
      ).get();
   }
   
   
   public String getContractTitle() {
      return contractTitle;
   }

   public void setContractTitle(String contractTitle) {
      this.contractTitle = contractTitle;
   }

   public String getContractType() {
      return contractType;
   }

   public void setContractType(String contractType) {
      this.contractType = contractType;
   }

   public String getContractDate() {
      return contractDate;
   }

   public void setContractDate(String contractDate) {
      this.contractDate = contractDate;
   }

   public String getBirthDate() {
      return birthDate;
   }

   public void setBirthDate(String birthDate) {
      this.birthDate = birthDate;
   }

   public String getAddressOfReg() {
      return addressOfReg;
   }

   public void setAddressOfReg(String addressOfReg) {
      this.addressOfReg = addressOfReg;
   }

   public int getStep() {
      return step;
   }

   public void setStep(int step) {
      this.step = step;
   }

   public String getFindError() {
      return findError;
   }

   public void setFindError(String findError) {
      this.findError = findError;
   }

   public List<IdTitle> getTariffList() {
      return tariffList;
   }

   public void setTariffList(List<IdTitle> tariffList) {
      this.tariffList = tariffList;
   }

   public int getTariffId() {
      return tariffId;
   }

   public void setTariffId(int tariffId) {
      this.tariffId = tariffId;
   }

   public boolean isTariffError() {
      return tariffError;
   }

   public void setTariffError(boolean tariffError) {
      this.tariffError = tariffError;
   }

   public javax.servlet.http.Part getPhotoDocument3() {
      return photoDocument[2];
   }

   public void setPhotoDocument3(javax.servlet.http.Part photoDocument3) {
      this.photoDocument[2] = photoDocument3;
   }

   public javax.servlet.http.Part getPhotoDocument4() {
      return photoDocument[3];
   }

   public void setPhotoDocument4(javax.servlet.http.Part photoDocument4) {
      this.photoDocument[3] = photoDocument4;
   }

   public javax.servlet.http.Part getPhotoDocument5() {
      return photoDocument[4];
   }

   public void setPhotoDocument5(javax.servlet.http.Part photoDocument5) {
      this.photoDocument[4] = photoDocument5;
   }

   public javax.servlet.http.Part getPhotoDocument6() {
      return photoDocument[5];
   }

   public void setPhotoDocument6(javax.servlet.http.Part photoDocument6) {
      this.photoDocument[5] = photoDocument6;
   }

   public javax.servlet.http.Part getPhotoDocument7() {
      return photoDocument[6];
   }

   public void setPhotoDocument7(javax.servlet.http.Part photoDocument7) {
      this.photoDocument[6] = photoDocument7;
   }

   public int getTvId() {
      return tvId;
   }

   public void setTvId(int tvId) {
      this.tvId = tvId;
   }
   
   /**
    * Result of compressJpeg: a size of -1 with a null stream means no usable image was produced.
    */
   private class JpegStruct {
      InputStream is = null;
      long size = -1;
   }
   
   /**
    * Scales every photo to exactly 1280x720, whatever the source aspect ratio, and re-encodes it
    * as an RGB JPEG at quality 0.8. A file the reader cannot decode, or any other IOException,
    * leaves the result at size -1 with no stream, which readPhoto treats as no photo.
    */
   private JpegStruct compressJpeg(InputStream in) {
      JpegStruct res = new JpegStruct();
      try {
         float quality = 0.8f;
         int scaledWidth = 1280;
         int scaledHeight = 720;
         // ImageIO.read returns null when no installed reader understands the data; that is turned
         // into an IOException so it ends in the same catch as a read error.
         BufferedImage inputImage = ImageIO.read(in);
         if (inputImage == null)
            throw new IOException("Unreadable image");
         BufferedImage outputImage = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_RGB);
         Graphics2D g2d = outputImage.createGraphics();
         g2d.drawImage(inputImage, 0, 0, scaledWidth, scaledHeight, null);
         g2d.dispose();
         // The first available JPEG writer is used. If none exists, the IllegalStateException is
         // not an IOException, so it passes out of this method.
         Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
         if (!writers.hasNext())
            throw new IllegalStateException("No writers found");
         ImageWriter writer = writers.next();
         ByteArrayOutputStream os = new ByteArrayOutputStream();
         ImageOutputStream ios = ImageIO.createImageOutputStream(os);
         writer.setOutput(ios);
         ImageWriteParam param = writer.getDefaultWriteParam();
         // setCompressionQuality is only allowed in explicit compression mode, so the mode must be
         // set first.
         param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
         param.setCompressionQuality(quality);
         writer.write(null, new IIOImage(outputImage, null, null), param);
         byte[] bytes = os.toByteArray();
         res.size = bytes.length;
         res.is = new ByteArrayInputStream( bytes );
         os.close();
         ios.close();
         writer.dispose();
      } catch (IOException e) {
         e.printStackTrace();
      }
      return res;
   }

   /**
    * Reads the checkbox state from the view component with this client id, not from checkPassport;
    * its value is cast to Boolean.
    */
   private boolean isValidatePassport(FacesContext context) {
      UIInput otherInput = (UIInput) context.getViewRoot().findComponent("notificationReadForm:checkPassport");
      return (Boolean) otherInput.getValue();
   }
   
   /**
    * Runs only while the passport checkbox is set. The series must be exactly four digits, for
    * example "1234"; "123" or "12a4" fail.
    */
   public void validateSer(FacesContext context, UIComponent comp, Object value) {
      if(!isValidatePassport(context)) {
         return;
      }
      
      String ser = (String) value;
      String msg = null;
      if (Utils.isEmptyString(ser) || ser.length() != 4 || !ser.matches("\\d+")) {
         msg = "Серия должна состоять из 4 цифр";
      }
      addValidationMsg(context, comp, msg);
   }

   /**
    * Same checkbox rule; the number must be exactly six digits, for example "123456".
    */
   public void validateNum(FacesContext context, UIComponent comp, Object value) {
      if(!isValidatePassport(context)) {
         return;
      }
      
      String num = (String) value;
      String msg = null;
      if (Utils.isEmptyString(num) || num.length() != 6 || !num.matches("\\d+")) {
         msg = "Номер должен состоять из 6 цифр";
      }
      addValidationMsg(context, comp, msg);
   }
   
   /**
    * An empty email passes. A non-empty one fails if it has any Cyrillic letter, and otherwise
    * needs only an '@', so "a@b" is accepted.
    */
   public void validateEmail(FacesContext context, UIComponent comp, Object value) {
      String email = (String) value;
      String msg = null;
      
      Matcher matcher = patternRus.matcher(email);
      if (!Utils.isEmptyString(email)) 
      {
         if (matcher.find()) {
            msg = "Содержит русские буквы ";
         }    
         else {
            if(!email.contains("@")) {
               msg = "Не содержит @";
            }
         }
         
      }
      addValidationMsg(context, comp, msg);
   }

   /**
    * These five wrappers share validateFIO and differ only in the quoted field label used in the
    * empty-field message.
    */
   public void validateName(FacesContext context, UIComponent comp, Object value) { validateFIO("\"Имя\"", context, comp, value); }
   public void validateLastName(FacesContext context, UIComponent comp, Object value) { validateFIO("\"Фамилия\"", context, comp, value); }
   public void validateMidName(FacesContext context, UIComponent comp, Object value) { validateFIO("\"Отчество\"", context, comp, value); }
   public void validateDocSubject(FacesContext context, UIComponent comp, Object value) { validateFIO("\"Кем выдан\"", context, comp, value); }
   public void validateManager(FacesContext context, UIComponent comp, Object value) { validateFIO("\"Фамилия менеджера\"", context, comp, value); }
   /**
    * An empty value fails with the given label, and any Latin letter fails; otherwise the value
    * passes, including digits or spaces.
    */
   public void validateFIO(String name, FacesContext context, UIComponent comp, Object value) {
      String fio = (String) value;
      String msg = null;
      Matcher matcher = patternLat.matcher(fio);
      if (Utils.isEmptyString(fio)) 
      {
         msg = "Не заполнено поле " + name;
      }  else {
         if (matcher.find())
         {
            msg = "Cодержит латинские буквы ";
         }
      }
      addValidationMsg(context, comp, msg);
   }
   /**
    * A null msg means the value is valid, and nothing happens. Otherwise the input is marked
    * invalid and the message is bound to its client id, so JSF reports a validation failure for
    * this request.
    */
   private void addValidationMsg(FacesContext context, UIComponent comp, String msg) {
      if (msg!=null) {
         ((UIInput) comp).setValid(false);
         FacesMessage message = new FacesMessage(msg);
         context.addMessage(comp.getClientId(context), message);
      }
   }

   public String getManager() {
      return manager;
   }

   public void setManager(String manager) {
      this.manager = manager;
   }
   
   /**
    * Valid birth dates lie between 100 and 16 years before now. In a current year Y, a date in
    * Y-10 fails as too recent, Y-30 passes and Y-101 fails as too old; a date that cannot be
    * parsed also fails.
    */
   public void validateBirthDate(FacesContext context, UIComponent comp, Object value) {
      System.out.println(" validate method");
      String date = (String) value;
      String msg = null;
      if (Utils.isEmptyString(date)) {
         msg = "Не заполнено поле \"Дата рождения\"";
      } else {
         Calendar dt = TimeUtils.parseCalendar(date, "dd.MM.yyyy");
         Calendar dt2 = new GregorianCalendar();
         dt2.add(Calendar.YEAR, -16);
         Calendar dt3 = new GregorianCalendar();
         dt3.add(Calendar.YEAR, -100);
         
         if(dt==null || dt.compareTo(dt2)>0 || dt.compareTo(dt3)<0) {
            msg = "Неверно заполнено поле \"Дата рождения\"";
         }
      }
      addValidationMsg(context, comp, msg);
   }   
   
   // ================== Улица: адрес прописки и адрес подключения =================

   private List<String> searchRegStreetResult = new ArrayList<>();
   /**
    * For each address kind the bean keeps the typed street text, the suggestion titles, and a map
    * from title to IdTitle built by the last server search.
    */
   private String searchRegStreetData;
   private Map<String,IdTitle> regStreetsFromServer = new HashMap<>();
   
   private List<String> searchConStreetResult = new ArrayList<>();
   private String searchConStreetData;  
   private Map<String,IdTitle> conStreetsFromServer = new HashMap<>();  
   

   /**
    * Both public searches pass their own field objects to searchStreet, which clears and refills
    * them in place so the bean fields see the new contents.
    */
   public void searchRegStreet(){
      searchStreet( searchRegStreetResult
         , searchRegStreetData
         , regStreetsFromServer
         );
   }      
   public void searchConStreet(){
      searchStreet( searchConStreetResult
            , searchConStreetData
            , conStreetsFromServer
            );
   }      
   
   /**
    * Does nothing useful for blank input or fewer than 3 characters, apart from clearing the
    * suggestions. Text before '(' is the street and text after it is the city. For "Lenina
    * (Moscow)" the service gets "Lenina" and "Moscow)", keeping the closing bracket; when '(' is
    * the last character the city stays empty.
    */
   private void searchStreet(List<String> searchStreetResult 
         , String searchStreetData
         , Map<String,IdTitle> streetsFromServer
       ){
      
      searchStreetResult.clear();
   
      int pos = 0;
      
      
      if(Utils.isBlankString(searchStreetData)) {
         return;
      }
      
      if(searchStreetData.length() < 3) {
         return;
      }
      
      // "улица (город)"
      String stname = "";
      String cityTitle = "";
      pos = searchStreetData.indexOf('(');
      if(pos < 0) {
         stname = searchStreetData.trim();
      } else {
         stname = searchStreetData.substring(0, pos).trim();
         if(pos < (searchStreetData.length()-1) ) {
            cityTitle = searchStreetData.substring(pos+1).trim();
         }
      }
      Result<IdTitle> res = registrationService.getAddresStreet( stname, cityTitle );
      streetsFromServer.clear();
      // When titles repeat, the first IdTitle is kept. The entries are copied into the target map,
      // so the order of the suggestions follows that map's iteration order: hash order for the
      // street maps.
      streetsFromServer.putAll(res.getList().stream().collect(Collectors.toMap(i -> i.getTitle(), i -> i, (v1,v2)->v1, LinkedHashMap::new)));
      
      searchStreetResult.clear();
      searchStreetResult
         .addAll(streetsFromServer.values().stream().map(i -> i.getTitle()).collect(Collectors.toList()));
   }
   
   public List<String> getSearchRegStreetResult(){
      return searchRegStreetResult;
   }
   public void setSearchRegStreetResult(List<String> searchStreetResult) {
      this.searchRegStreetResult = searchStreetResult;
   }
   public String getSearchRegStreetData(){
      return searchRegStreetData;
   }
   public void setSearchRegStreetData(String searchStreetData) {
      this.searchRegStreetData = searchStreetData;
   }   
   
   public List<String> getSearchConStreetResult(){
      return searchConStreetResult;
   }
   public void setSearchConStreetResult(List<String> searchStreetResult) {
      this.searchConStreetResult = searchStreetResult;
   }
   public String getSearchConStreetData(){
      return searchConStreetData;
   }   
   public void setSearchConStreetData(String searchStreetData) {
      this.searchConStreetData = searchStreetData;
   }
   
   /**
    * Called with the street title the user picked. It stores that title, hides the street
    * suggestions and loads the houses of that street into the house map and suggestions.
    */
   public void inputSearchRegStreetResult(String str) { 
      searchRegStreetData = str;  
      searchRegStreetResult.clear();
      
      loadHouseFromServer( regStreetsFromServer
         , regHouseFromServer
         , searchRegHouseResult
         , str
       );
   }
   public void inputSearchConStreetResult(String str) { 
      searchConStreetData = str;  
      searchConStreetResult.clear();
      
      loadHouseFromServer( conStreetsFromServer
            , conHouseFromServer
            , searchConHouseResult
            , str
          );
   }
   
   // ================== Дом: адрес прописки и адрес подключения =================
   
   private List<String> searchRegHouseResult = new ArrayList<>();
   private String searchRegHouseData;
   /**
    * LinkedHashMaps, so house suggestions keep the order in which the service returned them.
    */
   Map<String,IdTitle> regHouseFromServer = new LinkedHashMap<>();
   
   private List<String> searchConHouseResult = new ArrayList<>();
   private String searchConHouseData;  
   Map<String,IdTitle> conHouseFromServer = new LinkedHashMap<>();  
   
   
   /**
    * Looks up the chosen street by exact title. If the title is not in the street map, the method
    * returns after clearing only the suggestion list, and the houses loaded earlier stay in the
    * map.
    */
   private void loadHouseFromServer(Map<String,IdTitle> streetsFromServer,
         Map<String,IdTitle> houseFromServer,
         List<String> searchHouseResult,
         String streetName
   ){
      
      searchHouseResult.clear();
      
      if( streetsFromServer == null )
         return;
      
      if( houseFromServer == null )
         return;
      
      IdTitle street = streetsFromServer.get(streetName);
      if(street == null)
         return;
      
      Result<IdTitle> res = registrationService.fillListByHouses(street.getId());
      houseFromServer.clear();
      houseFromServer.putAll(res.getList().stream().collect(Collectors.toMap(i -> i.getTitle(), i -> i, (v1,v2)->v1, LinkedHashMap::new)));
      
      // переносим в Search
      searchHouseResult.addAll(
            houseFromServer.
               values().
               stream().
               map(i -> i.getTitle()).
               collect(Collectors.toList())
      );
      
      
   }
   
   public void searchRegHouse() {
      searchHouse( regStreetsFromServer
            , regHouseFromServer
            , searchRegHouseData
            , searchRegHouseResult
            );
   }
   
   public void searchConHouse() {
      searchHouse( conStreetsFromServer
            , conHouseFromServer
            , searchConHouseData
            , searchConHouseResult
            );
   }
   
   /**
    * Filters the houses already loaded, with no server call, using a case-sensitive substring
    * match: "1" matches "1", "12" and "21". Blank input leaves the suggestions empty.
    */
   private void searchHouse(Map<String,IdTitle> streetsFromServer
         , Map<String,IdTitle> houseFromServer 
         , String searchHouseData
         , List<String> searchHouseResult
  ) {
      
      searchHouseResult.clear();
      
      if( streetsFromServer == null )
         return;
      
      if( houseFromServer == null )
         return;
      
      
      if(Utils.isBlankString(searchHouseData)) {
         return;
      }
      searchHouseResult.clear();
      searchHouseResult.addAll(houseFromServer.values().stream().
            filter( i -> i.getTitle().contains(searchHouseData) ).
            map( i -> i.getTitle() ).
            collect(Collectors.toList() )
            );   
   }
   
   public List<String> getSearchRegHouseResult(){
      return searchRegHouseResult;
   }
   public void setSearchRegHouseResult(List<String> searchHouseResult){
      this.searchRegHouseResult = searchHouseResult;
   }
   
   public List<String> getSearchConHouseResult(){
      return searchConHouseResult;
   }
   public void setSearchConHouseResult(List<String> searchHouseResult){
      this.searchConHouseResult = searchHouseResult;
   }
   
   public String getSearchRegHouseData(){
      return searchRegHouseData; 
   }   
   public void setSearchRegHouseData(String searchHouseData){
      this.searchRegHouseData = searchHouseData;
   }
   
   public String getSearchConHouseData(){
      return searchConHouseData; 
   }   
   public void setSearchConHouseData(String searchHouseData){
      this.searchConHouseData = searchHouseData;
   }
   
   /**
    * Picking a house stores its title as the house text, which registration and validateFlat then
    * look up by exact key, and hides the suggestions.
    */
   public void inputSearchRegHouseResult(String str){
      searchRegHouseData = str;
      searchRegHouseResult.clear();
   }
      
   public void inputSearchConHouseResult(String str){
      searchConHouseData = str;
      searchConHouseResult.clear();
   }
   
   // кв./офис: адрес прописки и адрес подключения
   
   private String regFlat = ""; 
   private String regRoom = "";
   
   private String conFlat = "";
   private String conRoom = "";
   
   private String addrTest;
   
   public String getRegFlat() {
      return regFlat;
   }
   public void setRegFlat(String flat) {
      this.regFlat = flat;
   }
   
   public String getRegRoom() {
      return regRoom;
   }
   public void setRegRoom(String room) {
      this.regRoom = room;
      
   }

   public String getAddrTest() {
      return addrTest;
   }

   public void setAddrTest(String addrTest) {
      this.addrTest = addrTest;
   }
   
   /**
    * Both flat validators check the address chosen so far, the street text and then the house
    * text, against the maps for that address kind.
    */
   public void validateRegFlat(FacesContext context, UIComponent comp, Object value) {
      validateFlat( searchRegStreetData, regStreetsFromServer, regHouseFromServer, searchRegHouseData, context, comp, value);
   }
   
   public void validateConFlat(FacesContext context, UIComponent comp, Object value) {
      validateFlat( searchConStreetData, conStreetsFromServer, conHouseFromServer, searchConHouseData, context, comp, value);
   }
   
   /**
    * The street is checked before the house, so at most one message is added: an unknown street is
    * reported even when the house text is also wrong.
    */
   private void validateFlat(String searchStreetData, Map<String,IdTitle> streetsFromServer, Map<String,IdTitle> houseFromServer, String searchHouseData, FacesContext context, UIComponent comp, Object value) {
      String msg = null;
         

      if( streetsFromServer == null ) {
         msg = "Не верно заполнено поле \"Улица\"";
         addValidationMsg(context, comp, msg);
         return;
      }
      IdTitle street = streetsFromServer.get(searchStreetData);
      if(street == null) {
         msg = "Не верно заполнено поле \"Улица\"";
         addValidationMsg(context, comp, msg);
         return;
      }
      
      if( houseFromServer == null ) {
         msg = "Не верно заполнено поле \"Дом\"";
         addValidationMsg(context, comp, msg);
         return;
      }
      
      IdTitle house = houseFromServer.get(searchHouseData);
      if(house == null) {
         msg = "Не верно заполнено поле \"Дом\"";
         addValidationMsg(context, comp, msg);
         return;
      }
      
   }

   public String getConFlat() {
      return conFlat;
   }
   public void setConFlat(String conFlat) {
      this.conFlat = conFlat;
   }

   public String getConRoom() {
      return conRoom;
   }
   public void setConRoom(String conRoom) {
      this.conRoom = conRoom;
   }

   // =========== objects =========================
   
   private Map<String,String> objects = new HashMap<>();
   
   /**
    * Adds or replaces an extra value. registration sends every entry with the "param_" prefix, and
    * a repeated key keeps only the last value.
    */
   public void add(String key, String value){
      objects.put(key,value);
   }   
  
   /**
    * Returns the map itself, not a copy, so changes made through it are sent by registration.
    */
   public Map<String,String> getObjectsMap(){
      return objects;
   }

   public boolean isCheckPassport() {
      return checkPassport;
   }

   public void setCheckPassport(boolean checkPassport) {
      this.checkPassport = checkPassport;
   }
      
}
