/*
 * Checks the registration dialog bean through contract lookup, field validators, street and house
 * search, list parameters, registration with photo uploads and contract card export, all against
 * the BillingServer singleton. Each test gets a fresh spied bean whose postConstruct has already
 * run. Validators go through check, which fakes the JSF context and reads back at most one queued
 * message. Uploads are Part mocks over encoded bytes. Outcomes are read from the bean's getters or
 * from what BillingServer recorded under the contract's cid.
 */
package ru.almera.custom.dialog;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.imageio.ImageIO;
import javax.servlet.http.Part;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.BillingServer;
import ru.seltevo.common.model.IdTitle;

/**
 * Drives the bean as the host does: the kernel's @PostConstruct hands in the billing services.
 */
class RegistrationDialogBeanTest {

   private RegistrationDialogBean bean;
   /**
    * Value the faked checkPassport checkbox reports; JUnit builds a new instance per test, so the
    * false set later never leaks into another test.
    */
   private boolean checkPassport = true;

   @BeforeEach
   void setUp() {
      // A spy, so the export test can stub writeToOutput while every other call runs for real.
      bean = spy(new RegistrationDialogBean());
      // postConstruct fills the @BGInject fields and runs init; with no container here it is
      // called by hand.
      bean.postConstruct();
   }

   /** Runs a validator on a fresh input; gives its message, or null when the value passes. */
   private String check(Validator<Object> validator, Object value) throws Exception {
      // Deep stubs let getViewRoot().findComponent be stubbed in one chain, so a lookup of the
      // checkbox by that id gets box.
      FacesContext context = mock(FacesContext.class, RETURNS_DEEP_STUBS);
      UIInput box = mock(UIInput.class);
      when(box.getValue()).thenReturn(checkPassport);
      when(context.getViewRoot().findComponent("notificationReadForm:checkPassport")).thenReturn(box);
      UIInput input = mock(UIInput.class);
      when(input.getClientId(context)).thenReturn("field");
      validator.validate(context, input, value);
      ArgumentCaptor<FacesMessage> message = ArgumentCaptor.forClass(FacesMessage.class);
      // atMost(1) fails on a second queued message; with none queued the captor stays empty and
      // the method gives null.
      verify(context, atMost(1)).addMessage(eq("field"), message.capture());
      // Each refusal must also mark the input invalid exactly once.
      verify(input, times(message.getAllValues().size())).setValid(false);
      return message.getAllValues().isEmpty() ? null : message.getValue().getSummary();
   }

   /**
    * Example: 3 April 2015 becomes 03.04.2015.
    */
   private static String date(LocalDate date) {
      return date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
   }

   @Test
   void findContractPicksTheStepByTheReply() throws Exception {
      // BillingServer.findContract answers an unknown title with cid -1 and an errorMsg built from
      // that title.
      bean.setContractTitle("Нет такого");
      bean.findContract();
      assertEquals("Договор \"Нет такого\" не найден", bean.getFindError());
      assertEquals(0, bean.getStep());

      // The tariff list is filled only when the contract row's fc field is 0.
      bean.setContractTitle("А-1001");
      bean.findContract();
      assertEquals(1, bean.getStep());
      assertEquals(List.of("Интернет 100", "Интернет 300", "Интернет 500 + ТВ"),
         bean.getTariffList().stream().map(IdTitle::getTitle).collect(Collectors.toList()));

      // Any other fc sends the row's tariffError flag instead.
      bean.setContractTitle("Б-2001");
      bean.findContract();
      assertEquals(2, bean.getStep());
      assertTrue(bean.isTariffError());
   }

   @Test
   void validatorsRefuseWithTheBeansMessages() throws Exception {
      // Messages must match character for character, trailing spaces included.
      assertEquals("Не заполнено поле \"Имя\"", check(bean::validateName, ""));
      assertEquals("Cодержит латинские буквы ", check(bean::validateManager, "Petrov"));
      assertNull(check(bean::validateLastName, "Иванов-Петров"));

      // Cases in turn: starts with 8, only ten digits, a leading plus, then a valid number.
      assertEquals("Телефон должен начинаться с 7", check(bean::validatePhone, "89001234567"));
      assertEquals("Телефон короче 11 цифр", check(bean::validatePhone, "7900123456"));
      assertEquals("В поле \"Телефон\" могут быть только цифры", check(bean::validatePhone, "+79001234567"));
      assertNull(check(bean::validatePhone, "79001234567"));

      assertNull(check(bean::validateEmail, ""));
      assertEquals("Содержит русские буквы ", check(bean::validateEmail, "иван@mail.ru"));
      assertEquals("Не содержит @", check(bean::validateEmail, "ivan.mail.ru"));
      assertNull(check(bean::validateEmail, "ivan@mail.ru"));

      String wrongBirth = "Неверно заполнено поле \"Дата рождения\"";
      // Counted back from today so the ages hold: 15 and 101 years are refused, 30 is accepted.
      assertEquals(wrongBirth, check(bean::validateBirthDate, date(LocalDate.now().minusYears(15))));
      assertEquals(wrongBirth, check(bean::validateBirthDate, date(LocalDate.now().minusYears(101))));
      assertNull(check(bean::validateBirthDate, date(LocalDate.now().minusYears(30))));

      assertEquals("Неверно заполнено поле \"Дата выдачи\"", check(bean::validateDocDate, date(LocalDate.now().plusYears(1))));
      assertNull(check(bean::validateDocDate, "03.04.2015"));

      // Lower-case hex is refused with colons but accepted without them.
      assertEquals("Неверный формат поля \"MAC\"", check(bean::validateMAC, "aa:bb:cc:dd:ee:ff"));
      assertNull(check(bean::validateMAC, "AA:BB:CC:DD:EE:FF"));
      assertNull(check(bean::validateMAC, "aabbccddeeff"));

      assertEquals("Серия должна состоять из 4 цифр", check(bean::validateSer, "12a4"));
      assertNull(check(bean::validateSer, "1234"));
      assertEquals("Номер должен состоять из 6 цифр", check(bean::validateNum, "12345"));
      assertNull(check(bean::validateNum, "123456"));
      // With the checkbox false, a short series and an empty number both pass.
      checkPassport = false;
      assertNull(check(bean::validateSer, "12"));
      assertNull(check(bean::validateNum, ""));
   }

   @Test
   void addressResolvesStreetThenHouse() throws Exception {
      bean.setSearchRegStreetData("Ле");
      bean.searchRegStreet();
      assertEquals(List.of(), bean.getSearchRegStreetResult());
      // Given the same empty value, validateRegFlat reports the street, then the house, then
      // nothing, so it judges the bean's chosen address rather than the value.
      assertEquals("Не верно заполнено поле \"Улица\"", check(bean::validateRegFlat, ""));

      bean.setSearchRegStreetData("Ленина (Сам");
      bean.searchRegStreet();
      // Titles take the form "street (city)" that getAddresStreet builds from a row's street and
      // city fields.
      assertEquals(List.of("Ленина (Самара)"), bean.getSearchRegStreetResult());

      bean.inputSearchRegStreetResult("Ленина (Самара)");
      assertEquals(List.of(), bean.getSearchRegStreetResult());
      // Choosing a street clears the suggestions and loads that street's houses.
      assertEquals(List.of("1", "2", "12", "12А"), bean.getSearchRegHouseResult());
      assertEquals("Не верно заполнено поле \"Дом\"", check(bean::validateRegFlat, ""));

      bean.setSearchRegHouseData("12");
      bean.searchRegHouse();
      assertEquals(List.of("12", "12А"), bean.getSearchRegHouseResult());
      bean.inputSearchRegHouseResult("12А");
      assertNull(check(bean::validateRegFlat, ""));
   }

   @Test
   void listParameterItemsAreSortedAndLoadedOnce() throws Exception {
      List<String> titles = bean.getContractParameterListItemList(2).stream().map(IdTitle::getTitle).collect(Collectors.toList());
      assertEquals(List.of("Базовый", "Без ТВ", "Детский", "Расширенный"), titles);
      // BillingServer returns a new list on every call, so getting the same object twice shows the
      // bean keeps it per type.
      assertSame(bean.getContractParameterListItemList(2), bean.getContractParameterListItemList(2));
   }

   private static Part part(String name, byte[] data) throws Exception {
      // The same stream object is returned on every call, so its bytes can be read only once.
      Part part = mock(Part.class);
      when(part.getSubmittedFileName()).thenReturn(name);
      when(part.getInputStream()).thenReturn(new ByteArrayInputStream(data));
      return part;
   }

   private static Part imagePart(String name, BufferedImage image, String format) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, format, out);
      return part(name, out.toByteArray());
   }

   @Test
   void registrationSendsFieldsAddressesExtrasAndPhotos() throws Exception {
      bean.setContractTitle("А-1002");
      bean.setName("Иван");
      bean.setSearchConStreetData("Мира");
      bean.searchConStreet();
      bean.inputSearchConStreetResult("Мира (Самара)");
      // The chosen ids go out as conStreetId 4 and conHouseId 402.
      bean.inputSearchConHouseResult("14");
      bean.add("KEY", "значение");
      // Landscape, non-image, portrait and grey-with-alpha uploads: the text file is expected to
      // be dropped and the rest to keep their slot order.
      bean.setPhotoDocument1(imagePart("passport.jpg", new BufferedImage(800, 600, BufferedImage.TYPE_3BYTE_BGR), "jpg"));
      bean.setPhotoDocument2(part("notes.jpg", "не картинка".getBytes(StandardCharsets.UTF_8)));
      bean.setPhotoDocument3(imagePart("page2.jpg", new BufferedImage(300, 900, BufferedImage.TYPE_3BYTE_BGR), "jpg"));
      // grey with alpha: the reader gives back an image of custom type
      ColorModel greyAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
      bean.setPhotoDocument4(imagePart("scan.png", new BufferedImage(greyAlpha, greyAlpha.createCompatibleWritableRaster(40, 30), false, null), "png"));

      // The static mock applies only inside this block.
      try (MockedStatic<FacesContext> faces = mockStatic(FacesContext.class)) {
         faces.when(FacesContext::getCurrentInstance).thenReturn(mock(FacesContext.class));
         bean.registration();
      }

      // BillingServer keeps registrations by the row's cid, 102 for А-1002, in one instance shared
      // by every test.
      BillingServer.Registration sent = BillingServer.getInstance().registered(102);
      assertEquals("Иван", sent.fields.get("name"));
      assertEquals("4", sent.fields.get("conStreetId"));
      assertEquals("402", sent.fields.get("conHouseId"));
      assertEquals("", sent.fields.get("regStreetId"));
      assertEquals("значение", sent.fields.get("param_KEY"));
      assertEquals(List.of("passport.jpg", "page2.jpg", "scan.png"), sent.fileNames);
      for (int i = 0; i < 3; i++) {
         BufferedImage photo = ImageIO.read(new ByteArrayInputStream(sent.files.get(i)));
         // Each kept photo comes back as 1280x720, whether it was landscape, portrait or grey with
         // alpha.
         assertEquals(1280, photo.getWidth());
         assertEquals(720, photo.getHeight());
         assertEquals(sent.files.get(i).length, sent.fileSizes.get(i));
      }
      // This is registration.text(): a header, then key: value lines sorted by key, because the
      // fields sit in a TreeMap.
      assertTrue(bean.getResultText().startsWith("Договор А-1002\n"));
      assertTrue(bean.getResultText().contains("name: Иван\n"));
   }

   @Test
   void exportSendsTheRegisteredContractsCard() throws Exception {
      // The real writeToOutput needs a current FacesContext, which does not exist here, so the spy
      // only records the call.
      doNothing().when(bean).writeToOutput(any(), any(), anyBoolean());
      assertThrows(BGException.class, bean::exportContractCard);

      bean.setContractTitle("А-1001");
      bean.setLastName("Сидоров");
      bean.registration();
      bean.exportContractCard();

      ArgumentCaptor<DataHandler> card = ArgumentCaptor.forClass(DataHandler.class);
      // Sent as an attachment; the bytes are the UTF-8 card text from contractCardExport, which
      // embeds the registration text.
      verify(bean).writeToOutput(card.capture(), eq("card_contract.pdf"), eq(false));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      card.getValue().writeTo(out);
      String text = out.toString(StandardCharsets.UTF_8);
      assertTrue(text.contains("Договор А-1001\n"));
      assertTrue(text.contains("lastName: Сидоров\n"));
   }
}
