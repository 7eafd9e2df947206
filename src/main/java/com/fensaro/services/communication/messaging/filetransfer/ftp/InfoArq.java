package com.fensaro.services.communication.messaging.filetransfer.ftp;

import java.util.Date;

/**
* Armazena informações sobre um arquivo ou diretório.
*/
public final class InfoArq
{
       /**
       * Constante de identificação de arquivo.
       */
       public static final int TIPO_ARQUIVO   = 0;

       /**
       * Constante de identificação de diretório.
       */
       public static final int TIPO_DIRETORIO = 1;

       /**
       * Constante de identificação de "link simbólico".
       */
       public static final int TIPO_LINK      = 3;

       private Date data;
       private String nome;
       /**
        * toString() prints this for every type, directories included.
        */
       private long tamanho;
       /**
        * Any int is stored. toString() marks only TIPO_DIRETORIO and TIPO_LINK, so other values
        * print like files.
        */
       private int tipo;
       private String link;

       /**
       * Define a data da última modificação de arquivo ou diretório.
       * @param dt Data da última modificação de arquivo ou diretório.
       */
       public void setData (Date dt)          {data = dt;}

       /**
       * Obtém a data da última modificação de arquivo ou diretório.
       * @return a data da última modificação de arquivo ou diretório.
       */
       public Date   getData ()               {return data;}

       /**
       * Define o nome de arquivo ou diretório.
       * @param nm Nome de arquivo ou diretório.
       */
       public void   setNome (String nm)      {nome = nm;}

       /**
       * Obtém o nome de arquivo ou diretório.
       * @return o nome de arquivo ou diretório.
       */
       public String getNome ()               {return nome;}

       /**
       * Define o tamanho de arquivo. (Não possui valor para subdiretórios.)
       * @param tam Tamanho de arquivo.
       */
       public void   setTamanho (long tam)    {tamanho = tam;}

       /**
       * Obtém o tamanho de arquivo. (Não possui valor para subdiretórios.)
       * @return o tamanho de arquivo.
       */
       public long   getTamanho ()            {return tamanho;}

       /**
       * Define o tipo de informação de arquivo, um dos seguintes valores:
       * TIPO_ARQUIVO(0), TIPO_DIRETORIO(1) ou TIPO_LINK(3).
       * @param tipo Tipo de arquivo.
       */
       public void   setTipo (int tipo)       {this.tipo = tipo;}

       /**
       * Obtém o tipo de informação de arquivo, um dos seguintes valores:
       * TIPO_ARQUIVO(0), TIPO_DIRETORIO(1) ou TIPO_LINK(3).
       * @return o tipo de arquivo.
       */
       public int    getTipo ()               {return tipo;}

       public String getLink (){return link;}
       public void   setLink (String link) {this.link = link;}

       @Override
       public String toString()
       {
           // Two-digit year and 24-hour clock. data must be set before toString(), because it is
           // passed straight to format().
           java.text.SimpleDateFormat format =
              new java.text.SimpleDateFormat ("dd/MM/yy HH:mm");

           String strData = format.format(data);
           // The size is left-padded to 12 characters: 1024 becomes eight spaces then "1024".
           // Values longer than 12 characters keep only their last 12.
           String strTam  = "            "+tamanho;

           strTam = strTam.substring(strTam.length()-12);

           String strTipo =
                   tipo == TIPO_DIRETORIO?"/":
                     (tipo == TIPO_LINK?
                      "->":"");

           // Directory names end in "/" and links in "->". The link target itself is not printed.
           return strData+"  "+strTam+"  "+nome+strTipo;
       }
}
