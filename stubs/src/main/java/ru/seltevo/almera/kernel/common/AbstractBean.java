/*
 * Stand-in for the web cabinet kernel's AbstractBean (not served by any registry). It hands the
 * billing server stand-in to each @BGInject field, gives the signed-in agent's contract id (sign-in
 * is not rebuilt: the system property agent.contractId, 1 when unset) and sends downloads.
 */
package ru.seltevo.almera.kernel.common;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;

import javax.activation.DataHandler;
import javax.annotation.PostConstruct;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.Part;

import ru.seltevo.almera.kernel.common.inject.BGInject;
import ru.seltevo.almera.kernel.common.inject.BGInjection;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.BillingServer;

public abstract class AbstractBean implements Serializable {

   @PostConstruct
   public void postConstruct() {
      try {
         if (getClass().isAnnotationPresent(BGInjection.class)) {
            for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
               for (Field field : type.getDeclaredFields()) {
                  if (field.isAnnotationPresent(BGInject.class)) {
                     field.setAccessible(true);
                     field.set(this, BillingServer.getInstance());
                  }
               }
            }
         }
         init();
      } catch (IllegalAccessException | BGException e) {
         throw new IllegalStateException(e);
      }
   }

   protected abstract void init() throws BGException;

   public int getContractId() {
      return Integer.getInteger("agent.contractId", 1);
   }

   public String getSubmittedFileName(Part part) {
      return part.getSubmittedFileName();
   }

   /**
    * Sends the data as the whole response, inline or as an attachment named fileName.
    */
   public void writeToOutput(DataHandler data, String fileName, boolean inline) throws BGException {
      FacesContext context = FacesContext.getCurrentInstance();
      ExternalContext external = context.getExternalContext();
      external.responseReset();
      external.setResponseContentType(data.getContentType());
      external.setResponseHeader("Content-Disposition",
         (inline ? "inline" : "attachment") + "; filename=\"" + fileName + "\"");
      try (OutputStream out = external.getResponseOutputStream()) {
         data.writeTo(out);
      } catch (IOException e) {
         throw new BGException(e);
      }
      context.responseComplete();
   }
}
