/*
 * Exercises this JVM's ControladorDeMensagens against itself and against a TestadorMessaging
 * server in another JVM, which answers each message with one whose text is "Resp" plus the
 * original. ControladorDeTeste starts the remote, configures the local controller and registers
 * handlers that record each text in shared lists; the tests send messages and poll those lists
 * with espera. Copies sent to the local service reach the local handlers directly, and the
 * remote's replies arrive later as new asynchronous messages. Some tests register extra handlers
 * for message classes of their own.
 */
package com.fensaro.services.communication.tests;

import static com.fensaro.services.communication.tests.ControladorDeTeste.espera;
import static com.fensaro.services.communication.tests.ControladorDeTeste.imediatas;
import static com.fensaro.services.communication.tests.ControladorDeTeste.mensagem;
import static com.fensaro.services.communication.tests.ControladorDeTeste.naoImediatas;
import static com.fensaro.services.communication.tests.ControladorDeTeste.remoto;
import static com.fensaro.services.communication.tests.ControladorDeTeste.servicoRemoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.fensaro.services.communication.messaging.ExcecaoErroEnvioMensagem;
import com.fensaro.services.communication.messaging.Mensagem;
import com.fensaro.services.communication.messaging.TratadorDeMensagens;
import com.fensaro.services.communication.messaging.TratadorDeMensagensImediatas;
import com.fensaro.services.communication.messaging.TratadorDeMensagensNaoImediatas;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * E1, E2 e E6: chamadas de ControladorDeMensagens deste processo, para si mesmo e para um
 * TestadorMessaging servidor em outra JVM (que responde "Resp" + texto).
 */
public class ControladorDeMensagensTest
{
	@ClassRule
	public static TemporaryFolder pasta = new TemporaryFolder();

	private static Servico servicoLocal;
	private static ControladorDeMensagens controlador;

	@BeforeClass
	public static void inicia() throws Exception
	{
		// Configuration has to happen before controlador() obtains the instance, so
		// iniciaComRemoto comes first.
		int porta = ControladorDeTeste.iniciaComRemoto(pasta);
		controlador = ControladorDeTeste.controlador();
		// The local service address, used to send messages back into this same process.
		servicoLocal = new Servico("127.0.0.1:" + porta);
	}

	@AfterClass
	public static void finaliza()
	{
		// The local controller is finalized before the remote JVM is stopped.
		controlador.finalizar();
		remoto.encerra();
	}

	@Test
	public void enviaParaUmHostEParaVariosServicos() throws Exception
	{
		controlador.enviaMensagem(mensagem("E1-host"), new Host("127.0.0.1"));
		espera(naoImediatas, "E1-host");

		// With both services, the local copy is recorded directly and the remote's "Resp" reply is
		// recorded when it arrives.
		controlador.enviaMensagem(mensagem("E1-varios"), new Servico[] { servicoLocal, servicoRemoto });
		espera(naoImediatas, "E1-varios");
		espera(naoImediatas, "RespE1-varios");

		// The priority variants take an extra 60000 argument and are checked in the same way as
		// the plain sends.
		controlador.enviaMensagemPrioritaria(mensagem("E1-prio-host"), new Host("127.0.0.1"), 60000);
		espera(naoImediatas, "E1-prio-host");

		controlador.enviaMensagemPrioritaria(mensagem("E1-prio-varios"), new Servico[] { servicoLocal, servicoRemoto }, 60000);
		espera(naoImediatas, "E1-prio-varios");
		espera(naoImediatas, "RespE1-prio-varios");
	}

	@Test
	public void imediatasEstaticasESemEspera() throws Exception
	{
		// Static immediate sends return the reply synchronously; the answering handler replies
		// with "Resp" plus the text.
		Mensagem resp = ControladorDeMensagens.enviaMensagemImediata(mensagem("E2-host"), new Host("127.0.0.1"), "TCP/IP");
		assertEquals("RespE2-host", ((MensagemTest) resp).getTextoMsg());

		resp = ControladorDeMensagens.enviaMensagemImediata(mensagem("E2-servico"), servicoRemoto, "TCP/IP");
		assertEquals("RespE2-servico", ((MensagemTest) resp).getTextoMsg());

		// Sends without waiting return nothing, so arrival is checked by polling the immediate
		// handler's list.
		controlador.enviaMensagemImediataSemEspera(mensagem("E2-sem-espera"), servicoLocal);
		espera(imediatas, "E2-sem-espera");

		ControladorDeMensagens.enviaMensagemImediataSemEspera(mensagem("E2-sem-espera-estatico"), servicoLocal, "TCP/IP");
		espera(imediatas, "E2-sem-espera-estatico");

		// o controlador e' TCP/IP: um envio estatico SSL/TLS ainda recebe os parametros SSL
		assertTrue(ControladorDeMensagens.getParametrosTipoAcesso("SSL/TLS").containsKey("SSL.protocolo"));
	}

	/** Mensagem so' deste teste, para ter o seu proprio tratador. */
	static class MensagemAutorizada extends MensagemTest
	{
		private static final long serialVersionUID = 1L;
	}

	@Test
	public void imediataAutorizadaParaTratadorNaoImediato() throws Exception
	{
		// A Vector, so the handler thread can add while the test thread reads.
		final List<String> tratadas = new Vector<String>();
		TratadorDeMensagensNaoImediatas tratador = new TratadorDeMensagensNaoImediatas() {
			public void trataMensagem(Mensagem msg, Servico origem) {
				tratadas.add(((MensagemTest) msg).getTextoMsg());
			}
		};
		tratador.incluiTipoDeMensagem(MensagemAutorizada.class);
		ControladorDeMensagens.incluirTratadorDeMensagens(new TratadorDeMensagens[] { tratador });
		// Lets MensagemAutorizada reach a non-immediate handler through an immediate send, with
		// mensagem("padrao") as the reply given to the sender.
		ControladorDeMensagens.autorizaRecebimentoImediatoParaTratadorNaoImediato(MensagemAutorizada.class, mensagem("padrao"), tratador);

		MensagemAutorizada msg = new MensagemAutorizada();
		msg.setTextoMsg("E6");
		Mensagem resp = controlador.enviaMensagemImediata(msg, servicoLocal);
		// The sender gets the preset reply, since a non-immediate handler returns nothing.
		assertEquals("padrao", ((MensagemTest) resp).getTextoMsg());
		// The handler still receives the message, which may happen after the reply.
		espera(tratadas, "E6");
	}

	/** Mensagem so' deste teste, com um anexo de qualquer classe. */
	static class MensagemComAnexo extends MensagemTest
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Declared as Object so the test can attach any class and see which ones the receiver
		 * accepts.
		 */
		Object anexo;
	}

	/** Classe do pacote da mensagem, que o anexo pode ter. */
	static class Anexo implements Serializable
	{
		private static final long serialVersionUID = 1L;
	}

	@Test
	public void recebeSoClassesAceitas() throws Exception
	{
		TratadorDeMensagensImediatas eco = new TratadorDeMensagensImediatas() {
			public Mensagem trataMensagem(Mensagem msg, Servico origem) {
				// The echo returns the received message, so the attachment comes back after a full
				// round trip.
				return msg;
			}
		};
		eco.incluiTipoDeMensagem(MensagemComAnexo.class);
		ControladorDeMensagens.incluirTratadorDeMensagens(new TratadorDeMensagens[] { eco });

		MensagemComAnexo msg = new MensagemComAnexo();
		// Date, Servico and this package's Anexo are all expected to be accepted and to come back
		// intact.
		msg.anexo = new Object[] { new Date(0), servicoLocal, new Anexo() };
		Object[] anexo = (Object[]) ((MensagemComAnexo) controlador.enviaMensagemImediata(msg, servicoLocal)).anexo;
		assertEquals(new Date(0), anexo[0]);
		assertTrue(anexo[2] instanceof Anexo);

		// A java.io.File attachment must be refused, so the send fails with
		// ExcecaoErroEnvioMensagem and the empty catch is the expected path.
		msg.anexo = new File("anexo");
		try
		{
			controlador.enviaMensagemImediata(msg, servicoLocal);
			fail("um anexo java.io.File foi recebido");
		}
		catch (ExcecaoErroEnvioMensagem e)
		{
		}
	}
}
