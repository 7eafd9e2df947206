package com.fensaro.services.communication.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensaro.services.communication.ProcessoTestador;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.GerenciadorDeAcesso;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.fensaro.services.communication.messaging.ExcecaoTratadorOcupado;
import com.fensaro.services.communication.messaging.Mensagem;
import com.fensaro.services.communication.messaging.TratadorDeErrosDeMensagens;
import com.fensaro.services.communication.messaging.TratadorDeMensagens;
import com.fensaro.services.communication.messaging.TratadorDeMensagensImediatas;
import com.fensaro.services.communication.messaging.TratadorDeMensagensNaoImediatas;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.rules.TemporaryFolder;

/**
 * O controlador de mensagens deste processo, configurado por configurar(Properties), com
 * tratadores de MensagemTest e MensagemTestIdent que guardam o texto de cada mensagem recebida.
 */
class ControladorDeTeste
{
	/** Textos recebidos pelo tratador imediato (que responde "Resp" + texto). */
	static final List<String> imediatas = new Vector<String>();
	/** Textos tratados pelo tratador nao imediato. */
	static final List<String> naoImediatas = new Vector<String>();
	/** Textos entregues ao tratador de erros. */
	static final List<String> erros = new Vector<String>();
	/** Enquanto verdadeiro, o tratador nao imediato deixa as mensagens na fila. */
	static volatile boolean ocupado = false;

	static final TratadorDeMensagensImediatas IMEDIATO = new TratadorDeMensagensImediatas() {
		public Mensagem trataMensagem(Mensagem msg, Servico origem) {
			String texto = ((MensagemTest) msg).getTextoMsg();
			imediatas.add(texto);
			return mensagem("Resp" + texto);
		}
	};

	static final TratadorDeMensagensNaoImediatas NAO_IMEDIATO = new TratadorDeMensagensNaoImediatas() {
		public void trataMensagem(Mensagem msg, Servico origem) throws ExcecaoTratadorOcupado {
			if (ocupado) throw new ExcecaoTratadorOcupado();
			naoImediatas.add(((MensagemTest) msg).getTextoMsg());
		}
	};

	static final TratadorDeErrosDeMensagens ERROS = new TratadorDeErrosDeMensagens() {
		public boolean trataErroMensagem(Mensagem msg, Servico destino, String erro) {
			erros.add(((MensagemTest) msg).getTextoMsg());
			return true;
		}
	};

	static
	{
		try
		{
			for (Class tipo : new Class[] { MensagemTest.class, MensagemTestIdent.class })
			{
				IMEDIATO.incluiTipoDeMensagem(tipo);
				NAO_IMEDIATO.incluiTipoDeMensagem(tipo);
				ERROS.incluiTipoDeMensagem(tipo);
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Configura o controlador com a porta, as pastas em dir e os pares chave/valor dados. */
	static void configura(File dir, int porta, String... chavesValores) throws Exception
	{
		ControladorDeMensagens.configurar(ProcessoTestador.propriedades(dir, porta, chavesValores));
	}

	/** Um TestadorMessaging servidor em outra JVM (ver iniciaComRemoto) e o seu servico. */
	static ProcessoTestador remoto;
	static Servico servicoRemoto;

	/**
	 * Inicia o TestadorMessaging servidor remoto, na pasta "remoto", e configura este controlador
	 * na pasta "local"; devolve a porta local.
	 */
	static int iniciaComRemoto(TemporaryFolder pasta) throws Exception
	{
		File dirRemoto = pasta.newFolder("remoto");
		int portaRemoto = ProcessoTestador.portaLivre();
		ProcessoTestador.configuracao(dirRemoto, portaRemoto);
		remoto = ProcessoTestador.servidorMessaging(dirRemoto);
		servicoRemoto = new Servico("127.0.0.1:" + portaRemoto);

		int porta = ProcessoTestador.portaLivre();
		configura(pasta.newFolder("local"), porta);
		return porta;
	}

	/** O controlador com os tratadores de teste. */
	static ControladorDeMensagens controlador() throws Exception
	{
		return ControladorDeMensagens.getInstanciaControladorDeMensagens(new TratadorDeMensagens[] { IMEDIATO, NAO_IMEDIATO },
				new TratadorDeErrosDeMensagens[] { ERROS });
	}

	/** Uma mensagem assincrona comum (o TestadorMessaging responde com outra assincrona). */
	static MensagemTest mensagem(String texto)
	{
		MensagemTest msg = new MensagemTest(false, false, false);
		msg.setTextoMsg(texto);
		return msg;
	}

	static MensagemTestIdent identificada(String texto)
	{
		MensagemTestIdent msg = new MensagemTestIdent(false, false, false);
		msg.setTextoMsg(texto);
		return msg;
	}

	/**
	 * Confere que o controlador usa a porta e a pasta das filas dadas, e que nao abriu servidor
	 * (a configuracao tinha maxNumMsgEntrada=0).
	 */
	static void confereConfiguracao(ControladorDeMensagens controlador, int porta, File pastaFilas) throws Exception
	{
		assertEquals("" + porta, controlador.getServicoLocal().getIdentificadorServico());
		assertTrue(new File(pastaFilas, "in").isDirectory());
		assertFalse(GerenciadorDeAcesso.getInstanciaNetUtil("TCP/IP").servicoAtivo(new Servico("127.0.0.1:" + porta), 5000));
	}

	/** Espera que a lista tenha o texto. */
	static void espera(List<String> lista, String texto) throws InterruptedException
	{
		for (int i = 0; i < 600 && !lista.contains(texto); i++) Thread.sleep(100);
		if (!lista.contains(texto)) fail("'" + texto + "' nao chegou; chegaram " + lista);
	}
}
